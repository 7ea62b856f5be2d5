// Stand-in for the IDE host (platform): coroutine helpers (Dispatchers.EDT is the Swing dispatcher)
package com.intellij.openapi.application

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.swing.Swing
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext

val Dispatchers.EDT: CoroutineContext get() = Dispatchers.Swing

suspend fun <T> readAction(action: () -> T): T = action()
suspend fun <T> edtWriteAction(action: () -> T): T = withContext(Dispatchers.Swing) { action() }
fun <T> runReadAction(action: () -> T): T = action()
