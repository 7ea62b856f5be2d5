/*
 * Puts a run icon in the gutter of a file named liquibase.properties, on its first "url" or
 * "changeLogFile" property. Clicking the icon reads the file's Liquibase settings and resolves the
 * data source and root changelog in a background read action. It then builds run configuration
 * settings, and on the UI thread runs them or offers a choice. Markers are produced only in the
 * slow pass because finding the property needs a property source factory.
 */
package com.intellij.liquibase.orm.linemarker

import com.intellij.codeInsight.daemon.GutterIconNavigationHandler
import com.intellij.codeInsight.daemon.LineMarkerInfo
import com.intellij.codeInsight.daemon.LineMarkerProviderDescriptor
import com.intellij.icons.AllIcons
import com.intellij.jpa.jpb.model.core.ParentDisposable
import com.intellij.jpa.jpb.model.properties.PropertySourceFactory
import com.intellij.jpa.jpb.model.util.DiffHelper
import com.intellij.jpa.jpb.model.util.module
import com.intellij.lang.properties.psi.PropertiesFile
import com.intellij.liquibase.core.configs.LiquibaseProjectConfigsUtils
import com.intellij.liquibase.core.msg.LiquibaseResourceBundle
import com.intellij.liquibase.orm.LiquibaseManager
import com.intellij.liquibase.orm.util.LiquibaseUpdateContextData
import com.intellij.liquibase.orm.util.getRunConfigurationSettings
import com.intellij.liquibase.orm.util.runSettingsOrOfferToChoose
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.editor.markup.GutterIconRenderer
import com.intellij.psi.PsiElement
import com.intellij.util.concurrency.AppExecutorUtil

internal class LiquibasePropertiesRunUpdateLinemarkerProvider : LineMarkerProviderDescriptor() {

  override fun getName(): String = LiquibaseResourceBundle.message("run.liquibase.update")

  /**
   * The fast pass never returns a marker, so all markers come from collectSlowLineMarkers.
   */
  override fun getLineMarkerInfo(element: PsiElement) = null

  override fun collectSlowLineMarkers(elements: List<PsiElement>, result: MutableCollection<in LineMarkerInfo<*>>) {
    // The file is taken from the first element only, and an empty element list yields no marker.
    val file = elements.firstOrNull()?.containingFile as? PropertiesFile ?: return
    if (file.name != "liquibase.properties") {
      return
    }

    val project = file.project
    val factory = PropertySourceFactory.getInstance(project, file.containingFile) ?: return

    // The run marker goes on the first "url" or "changeLogFile" property
    val element = (elements.firstOrNull { element ->
      val property = factory.getProperty(element)
      property != null && (property.key == "url" || property.key == "changeLogFile")
    }) ?: return
    // The marker is anchored on the property's first child when it has one, otherwise on the
    // property element itself.
    result.add(LiquibaseUpdateLineMarkerInfo(element.firstChild ?: element, file))
  }

  /**
   * This class is inner so that `name` resolves to the provider's getName(), which is used for
   * both the tooltip and the accessible name.
   */
  private inner class LiquibaseUpdateLineMarkerInfo(
    psiElement: PsiElement,
    file: PropertiesFile,
  ) : LineMarkerInfo<PsiElement>(
    psiElement,
    psiElement.textRange,
    AllIcons.Actions.Execute,
    { name },
    GutterIconNavigationHandler { _, _ ->
      val project = psiElement.project
      // The property reading and the data source and changelog lookups run off the UI thread.
      // coalesceBy with the provider instance cancels a still-pending computation from an earlier
      // click. expireWith cancels the work when the project is disposed. inSmartMode waits until
      // indexing has finished.
      ReadAction.nonBlocking {
          val properties = LiquibaseProjectConfigsUtils.readLiquibaseProperties(file)
          // Without a "url" property, the data source id stays null.
          val dataSourceId = properties.url?.let { DiffHelper.getDataSourceByUrl(project, it)?.uniqueId }
          // The changelog path from the properties is resolved in the module of the clicked
          // element.
          val rootChangeLogFile = LiquibaseManager.getInstance(project)
            .getChangeLogFile(properties.rootChangelogPath, psiElement.module)
          getRunConfigurationSettings(
            project,
            LiquibaseUpdateContextData(dataSourceId, rootChangeLogFile, properties)
          )
        }
        .coalesceBy(this@LiquibasePropertiesRunUpdateLinemarkerProvider)
        .expireWith(ParentDisposable.getInstance(project))
        .inSmartMode(project)
        .finishOnUiThread(ModalityState.current()) { runConfiguration ->
          runSettingsOrOfferToChoose(project, runConfiguration)
        }
        .submit(AppExecutorUtil.getAppExecutorService())
    },
    GutterIconRenderer.Alignment.CENTER,
    { name }) {
  }
}
