// Stand-in for the IDE host (platform): the launcher; opens a project folder, reads the plugin.xml files and runs one job (action, gutter, references, settings, run, configurations, dialog)
@file:JvmName("StubIdeLauncher")

package com.intellij.idea

import com.intellij.codeInsight.daemon.LineMarkerInfo
import com.intellij.codeInsight.daemon.LineMarkerProvider
import com.intellij.database.psi.DbPsiFacadeImpl
import com.intellij.execution.ProgramRunnerUtil
import com.intellij.execution.RunManager
import com.intellij.execution.executors.DefaultRunExecutor
import com.intellij.execution.impl.EditConfigurationsDialog
import com.intellij.execution.impl.ProjectRunConfigurationConfigurable
import com.intellij.execution.lineMarker.RunLineMarkerContributor
import com.intellij.openapi.actionSystem.*
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.application.ApplicationImpl
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.extensions.impl.PluginRegistry
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.SearchableConfigurable
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import java.awt.event.MouseEvent
import java.nio.file.Paths
import javax.swing.JLabel
import javax.swing.SwingUtilities
import kotlin.system.exitProcess

private const val USAGE = """usage: StubIdeLauncher <projectDir> <job> [args]
  action <actionId> <relative file> [dataSourceName]
  gutter <relative file> [line]
  references <relative file>
  settings <configurable id or FQN>
  run <configuration name>
  configurations [configuration name]
  dialog <FQN> [args]"""

fun main(args: Array<String>) {
  if (args.size < 2) { System.err.println(USAGE); exitProcess(2) }
  val project = ProjectManager.getInstance().loadAndOpenProject(Paths.get(args[0]))
  PluginRegistry.ensureLoaded()
  val a = args.drop(2)
  val code = try {
    when (args[1]) {
      "action" -> action(project, a)
      "gutter" -> gutter(project, a)
      "references" -> references(project, a)
      "settings" -> settings(project, a)
      "run" -> run(project, a)
      "configurations" -> configurations(project, a)
      "dialog" -> dialog(project, a)
      else -> { System.err.println(USAGE); 2 }
    }
  } catch (e: Throwable) { e.printStackTrace(); 1 }
  (ApplicationManager.getApplication() as ApplicationImpl).awaitIdle()
  val exit = ProgramRunnerUtil.started.mapNotNull { it.exitCode }.lastOrNull { it != 0 } ?: code
  edt { project.save() }
  project.dispose()
  exitProcess(exit)
}

private fun edt(block: () -> Unit) = if (SwingUtilities.isEventDispatchThread()) block() else SwingUtilities.invokeAndWait(block)

private fun psiFile(project: Project, rel: String): PsiFile {
  val vf = LocalFileSystem.getInstance().findFileByNioFile(Paths.get(project.basePath, rel)) ?: error("no file $rel in ${project.basePath}")
  return PsiManager.getInstance(project).findFile(vf) ?: error("$rel is not a file")
}

private fun line(e: PsiElement): Int = e.containingFile!!.fileDocument.getLineNumber(e.textRange.startOffset) + 1

private fun context(project: Project, file: PsiFile?, element: Any?, extra: Map<String, Any?> = emptyMap()): DataContext =
  SimpleDataContext.getSimpleContext(mapOf(
    CommonDataKeys.PROJECT.name to project, CommonDataKeys.VIRTUAL_FILE.name to file?.virtualFile, CommonDataKeys.PSI_FILE.name to file,
    CommonDataKeys.PSI_ELEMENT.name to element, PlatformCoreDataKeys.MODULE.name to file?.let { ModuleUtilCore.findModuleForPsiElement(it) },
    CommonDataKeys.EDITOR.name to null) + extra, null)

private fun perform(id: String, action: AnAction, ctx: DataContext, place: String): Int {
  val e = AnActionEvent.createFromAnAction(action, null, place, ctx)
  if (action.actionUpdateThread == ActionUpdateThread.BGT) ApplicationManager.getApplication().executeOnPooledThread { action.update(e) }.get() else edt { action.update(e) }
  if (!e.presentation.isEnabledAndVisible) { System.err.println("[action] $id is not available here"); return 1 }
  println("[action] $id")
  edt { action.actionPerformed(e) }
  return 0
}

private fun action(project: Project, a: List<String>): Int {
  val id = a.getOrNull(0) ?: error("action id missing")
  val action = ActionManager.getInstance().findAction(id) ?: error("no action $id")
  val file = a.getOrNull(1)?.let { psiFile(project, it) }
  val dsName = a.getOrNull(2)
  if (dsName == null) return perform(id, action, context(project, file, file), "EditorPopup")
  val ds = DbPsiFacadeImpl.getInstance(project).findDataSource(dsName) ?: error("no data source $dsName")
  val ctx = context(project, file, ds, mapOf(PlatformCoreDataKeys.SELECTED_ITEM.name to ds, PlatformCoreDataKeys.SELECTED_ITEMS.name to arrayOf<Any>(ds)))
  return perform(id, action, ctx, "DatabaseViewPopup")
}

private fun allElements(file: PsiFile): List<PsiElement> {
  val out = ArrayList<PsiElement>()
  fun walk(e: PsiElement) { e.children.forEach { out.add(it); walk(it) } }
  walk(file)
  return out
}

/**
 * Only an exact language id or an empty language attribute matches; the platform also applies
 * extensions registered for a file's base languages.
 */
private fun <T> languageExtensions(ep: String, file: PsiFile): List<T> =
  PluginRegistry.extensions(ep).filter { (it.attrs["language"] ?: "").let { l -> l.isEmpty() || l == file.language.id } }
    .map { @Suppress("UNCHECKED_CAST") (PluginRegistry.instantiate(Class.forName(it.className, true, it.loader), null) as T) }

private class Marker(val line: Int, val tooltip: String?, val click: () -> Unit)

private fun gutter(project: Project, a: List<String>): Int {
  val file = psiFile(project, a.getOrNull(0) ?: error("file missing"))
  val elements = allElements(file)
  val markers = ArrayList<Marker>()
  edt {
    for (p in languageExtensions<LineMarkerProvider>("com.intellij.codeInsight.lineMarkerProvider", file)) {
      val infos = ArrayList<LineMarkerInfo<*>>()
      elements.forEach { e -> p.getLineMarkerInfo(e)?.let { infos.add(it) } }
      p.collectSlowLineMarkers(elements, infos)
      infos.forEach { info ->
        @Suppress("UNCHECKED_CAST") val i = info as LineMarkerInfo<PsiElement>
        // The navigation handler gets a synthetic click from a detached label at (0, 0), not an
        // event from the editor gutter with the real mouse position as in the platform.
        markers.add(Marker(line(i.element), i.lineMarkerTooltip) { i.navigationHandler?.navigate(MouseEvent(JLabel(), MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 0, 0, 1, false), i.element) })
      }
    }
    for (c in languageExtensions<RunLineMarkerContributor>("com.intellij.runLineMarkerContributor", file)) {
      elements.forEach { e ->
        val info = c.getInfo(e) ?: return@forEach
        markers.add(Marker(line(e), info.tooltipProvider?.invoke(e)) {
          // Only the contributor's first action runs; the platform offers a popup when a run
          // marker carries several actions.
          info.actions.firstOrNull()?.let { act -> perform(ActionManager.getInstance().getId(act) ?: act.toString(), act, context(project, file, e), "EditorGutter") }
        })
      }
    }
  }
  markers.sortedBy { it.line }.forEach { println("${it.line}: ${it.tooltip ?: ""}") }
  val target = a.getOrNull(1)?.toInt() ?: return 0
  val m = markers.firstOrNull { it.line == target } ?: run { System.err.println("[gutter] no marker on line $target"); return 1 }
  println("[gutter] click line $target")
  edt { m.click() }
  return 0
}

private fun references(project: Project, a: List<String>): Int {
  val file = psiFile(project, a.getOrNull(0) ?: error("file missing"))
  edt {
    allElements(file).forEach { e ->
      e.references.forEach { r -> println("${line(e)}: ${r.canonicalText} -> ${r.resolve()}, variants=${r.variants.size}") }
    }
  }
  return 0
}

private fun settings(project: Project, a: List<String>): Int {
  val key = a.getOrNull(0) ?: error("configurable id or class missing")
  val decl = (PluginRegistry.extensions("com.intellij.projectConfigurable") + PluginRegistry.extensions("com.intellij.applicationConfigurable"))
    .firstOrNull { it.attrs["id"] == key || it.className == key || it.className?.substringAfterLast('.') == key }
  val cls = Class.forName(decl?.className ?: key, true, PluginRegistry.loader())
  var ok = false
  edt {
    val c = PluginRegistry.instantiate(cls, project) as Configurable
    println("[settings] " + ((c as? SearchableConfigurable)?.id ?: cls.name) + ": " + c.displayName)
    ok = ShowSettingsUtil.getInstance().editConfigurable(project, c)
  }
  println("[settings] " + if (ok) "OK" else "cancelled")
  return 0
}

private fun run(project: Project, a: List<String>): Int {
  val name = a.joinToString(" ").ifEmpty { error("configuration name missing") }
  val rm = RunManager.getInstance(project)
  val settings = rm.findConfigurationByName(name)
  if (settings == null) {
    System.err.println("[run] no configuration '$name'; known: " + rm.allSettings.joinToString { it.name })
    return 2
  }
  return if (ProgramRunnerUtil.executeConfiguration(settings, DefaultRunExecutor.getRunExecutorInstance()) == null) 1 else 0
}

private fun configurations(project: Project, a: List<String>): Int {
  val name = a.joinToString(" ")
  val rm = RunManager.getInstance(project)
  val initial = rm.findConfigurationByName(name)
  if (name.isNotEmpty() && initial == null) {
    System.err.println("[configurations] no configuration '$name'; known: " + rm.allSettings.joinToString { it.name })
    return 2
  }
  edt {
    EditConfigurationsDialog(project, object : ProjectRunConfigurationConfigurable(project) {
      override fun getInitialSelectedConfiguration() = initial ?: super.getInitialSelectedConfiguration()
    }).show()
  }
  return 0
}

private fun dialog(project: Project, a: List<String>): Int {
  val cls = Class.forName(a.getOrNull(0) ?: error("dialog class missing"), true, PluginRegistry.loader())
  val rest = a.drop(1)
  var exit = 0
  edt {
    val ctor = cls.declaredConstructors.firstOrNull { c ->
      c.parameterCount == rest.size + 1 && Project::class.java.isAssignableFrom(c.parameterTypes[0]) && c.parameterTypes.drop(1).all { it == String::class.java }
    } ?: error("${cls.name} has no (Project${", String".repeat(rest.size)}) constructor")
    ctor.isAccessible = true
    val d = ctor.newInstance(project, *rest.toTypedArray()) as com.intellij.openapi.ui.DialogWrapper
    d.show()
    exit = d.exitCode
    println("[dialog] exit code $exit")
  }
  return 0
}
