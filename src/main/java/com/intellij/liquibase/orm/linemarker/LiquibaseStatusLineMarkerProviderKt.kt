@file:JvmName("LiquibaseStatusLineMarkerProviderKt")

package com.intellij.liquibase.orm.linemarker

import com.intellij.openapi.util.NlsSafe

/**
 * Tooltip of the success marker. NlsSafe marks it as exempt from localization checks.
 */
@NlsSafe
internal val executedStatus = "Executed"
