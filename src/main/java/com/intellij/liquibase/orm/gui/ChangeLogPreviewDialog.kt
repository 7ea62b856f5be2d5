/*
 * Shows generated Liquibase changes for review and writes them when OK is pressed. The secondary
 * constructors load an existing changelog as a non-physical XML copy, pick a data store and a
 * target database, and pass a one-entry map to the primary constructor. The tree is built from the
 * data-store-to-root-tag map. Selecting a node replaces the right-hand panel, and a change node
 * fills its panel in a coroutine on a scope that lives until dispose cancels it. OK runs save,
 * which writes each changelog inside a write command and then adds an include for it to the main
 * changelog, remembering the folders included so far.
 */
package com.intellij.liquibase.orm.gui

import com.intellij.jpa.jpb.model.backend.ds.DataSourceLoader
import com.intellij.jpa.jpb.model.core.model.AbstractRdbmsStore
import com.intellij.jpa.jpb.model.core.model.DataStore
import com.intellij.jpa.jpb.model.core.model.dbtype.DbType
import com.intellij.jpa.jpb.model.orm.jpa.JpaOrmFramework
import com.intellij.jpa.jpb.model.orm.model.OrmFramework
import com.intellij.jpa.jpb.model.ui.dialog.HDialogWrapper
import com.intellij.jpa.jpb.model.ui.editor.PreviewTextEditor
import com.intellij.liquibase.core.LiquibaseCreator.ObjectQuotingStrategy
import com.intellij.liquibase.core.LiquibaseFileType
import com.intellij.liquibase.core.msg.LiquibaseResourceBundle
import com.intellij.liquibase.orm.ChangeLogCreationResult
import com.intellij.liquibase.orm.action.GenerateDiffChangeLogAction
import com.intellij.liquibase.orm.config.DatabaseMigrationConfig
import com.intellij.liquibase.orm.extension.ChangeLogWriterEP
import com.intellij.liquibase.orm.util.showDiffGenerationGroupNotification
import com.intellij.notification.NotificationType
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.readAction
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.util.Computable
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiFileFactory
import com.intellij.psi.xml.XmlFile
import com.intellij.psi.xml.XmlTag
import com.intellij.util.ui.FormBuilder
import com.intellij.util.ui.JBUI
import com.jgoodies.binding.adapter.BasicComponentFactory
import com.jgoodies.binding.beans.BeanAdapter
import java.awt.BorderLayout
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JSplitPane
import javax.swing.tree.DefaultMutableTreeNode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import liquibase.database.Database

/**
 * The generated changes before they are written: the tree of changelogs, change sets and changes
 * on the left, the selected node on the right (the source of a change in the changelog's file
 * type, or the fields of a changelog or change set). OK writes every changelog that has change
 * sets through its ChangeLogWriterEP and includes it from its parent changelog.
 */
class ChangeLogPreviewDialog @JvmOverloads constructor(
  project: Project,
  private val changeLogs: Map<DataStore, XmlTag>,
  ormFramework: OrmFramework = JpaOrmFramework,
  val database: Database? = null
) : HDialogWrapper(project) {

  /**
   * The preview of a changelog file of the project (path relative to the project folder), as the
   * diff would hand it over: a copy is previewed, the file itself stays as it is.
   */
  constructor(project: Project, changeLogPath: String) : this(project, readChangeLog(project, changeLogPath, null))

  /** The same, for the data source of that name. */
  constructor(project: Project, changeLogPath: String, dataSourceName: String) : this(project, readChangeLog(project, changeLogPath, dataSourceName))

  /**
   * Takes the pair that readChangeLog returns, so the file is read only once and both the map and
   * the database reach the primary constructor.
   */
  private constructor(project: Project, input: Pair<Map<DataStore, XmlTag>, Database?>) :
    this(project, input.first, JpaOrmFramework, input.second)

  /**
   * The lambda refers to scope, which is declared below; it only runs at dispose time, when scope
   * is already set. This disposable is also the parent of the tree, so disposing it stops running
   * panel loads and disposes the tree.
   */
  private val parentDisposable = Disposable { scope.cancel() }
  /**
   * SupervisorJob keeps one failed or cancelled panel load from cancelling the scope, so later
   * selections can still launch work.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  /**
   * The load of the change panel on display; showDetails cancels it when the selection moves on.
   */
  private var detailsJob: Job? = null
  /**
   * Read once at construction; used wherever a changelog model has no file type of its own.
   */
  private val defaultFileType: LiquibaseFileType = DatabaseMigrationConfig.getInstance(project).state.liquibaseFileType
  private val details = JPanel(BorderLayout())

  /**
   * PreviewDialogSettings() enables drag and drop by default; the tree's actions come from
   * ACTION_GROUP.
   */
  val tree: ChangeLogTree = ChangeLogTree(project, changeLogs, PreviewDialogSettings(), ACTION_GROUP,
                                          DefaultChangeLogTreeBuilder(project, ormFramework), parentDisposable)

  /** The file type of the changelog the selected node belongs to. */
  val fileType: LiquibaseFileType?
    get() = changeLogModelOf(tree.getSelectedNode())?.fileType ?: defaultFileType

  /**
   * Runs after the field initializers above, so tree and details exist by the time init() calls
   * createCenterPanel.
   */
  init {
    title = LiquibaseResourceBundle.message("changelog.preview.title")
    setOKButtonText(LiquibaseResourceBundle.message("changelog.preview.save"))
    init()
  }

  override fun createCenterPanel(): JComponent {
    // createDecoratorPanel is a suspend function, so the UI thread blocks here until the tree
    // panel is built.
    val treePanel = runBlocking { tree.createDecoratorPanel() }
    tree.cellRenderer = DefaultChangeLogTreeCellRender()
    // rowCount grows as rows expand, so the loop also reaches nested rows. For example, expanding
    // a changelog at row 0 shifts its change sets into rows 1.., which are expanded next.
    var row = 0
    while (row < tree.rowCount) tree.expandRow(row++)
    tree.addTreeSelectionListener { showDetails(tree.getSelectedNode()) }
    return JSplitPane(JSplitPane.HORIZONTAL_SPLIT, treePanel, details).apply {
      // Starts the divider at 600 px, half of the 1200 px preferred width.
      dividerLocation = 600
      preferredSize = JBUI.size(1200, 640)
    }
  }

  /**
   * Cancels the previous panel load first, so a stale load does not keep running for a node that
   * is no longer shown. A null node has a null user object and gets an empty panel.
   */
  private fun showDetails(node: DefaultMutableTreeNode?) {
    detailsJob?.cancel()
    val userObject = node?.userObject
    details.removeAll()
    details.add(when (userObject) {
      is TagModel -> LiquibaseChangePanel(this, node).also { panel -> detailsJob = scope.launch { panel.init() } }
      is ChangeLogModel -> changeLogForm(userObject)
      is ChangeSetModel -> form(userObject, "id" to "change.set.id", "author" to "change.set.author",
                                "context" to "change.set.context", "labels" to "change.set.labels")
      else -> JPanel()
    }, BorderLayout.CENTER)
    // The container is already visible, so Swing needs revalidate and repaint to lay out and draw
    // the replaced child.
    details.revalidate()
    details.repaint()
  }

  /**
   * The text fields edit the model through its properties. The two combo boxes write their
   * selection straight into the model on every change.
   */
  private fun changeLogForm(model: ChangeLogModel): JComponent {
    val panel = form(model, "fileName" to "file.name", "directory" to "directory", "includeChangeLogPath" to "include.into",
                     "includeContext" to "include.context")
    // Collects the types of all registered writers; distinct keeps a type once even when several
    // writers support it.
    val fileTypes = JComboBox(ChangeLogWriterEP.getAll(project).map { it.supportedFileType() }.distinct().toTypedArray())
    // A model with no file type shows the default, but it stays null until the user picks a type;
    // save falls back to the same default.
    fileTypes.selectedItem = model.fileType ?: defaultFileType
    fileTypes.addActionListener { model.fileType = fileTypes.selectedItem as LiquibaseFileType }
    val saveTypes = JComboBox(arrayOf(ChangeLogModel.SaveType.File, ChangeLogModel.SaveType.Scratch, ChangeLogModel.SaveType.Clipboard))
    saveTypes.selectedItem = model.saveType
    saveTypes.addActionListener { model.saveType = saveTypes.selectedItem as ChangeLogModel.SaveType }
    return JPanel(BorderLayout()).apply {
      add(panel, BorderLayout.NORTH)
      add(FormBuilder.createFormBuilder()
            .addLabeledComponent(LiquibaseResourceBundle.messageWithColon("file.type"), fileTypes)
            .addLabeledComponent(LiquibaseResourceBundle.messageWithColon("save.type"), saveTypes).panel, BorderLayout.CENTER)
    }
  }

  /** Text fields bound to the bean's properties (property name to message key). */
  private fun form(bean: Any, vararg fields: Pair<String, String>): JComponent {
    // With false, the adapter does not listen to the bean's own property changes; the fields only
    // push edits into it.
    val adapter = BeanAdapter(bean, false)
    val builder = FormBuilder.createFormBuilder()
    fields.forEach { (property, key) ->
      builder.addLabeledComponent(LiquibaseResourceBundle.messageWithColon(key), BasicComponentFactory.createTextField(adapter.getValueModel(property), false))
    }
    // Placed at NORTH so the fields keep their preferred height instead of stretching over the
    // panel.
    return JPanel(BorderLayout()).apply { add(builder.panel, BorderLayout.NORTH) }
  }

  /** The source of a change, precondition or rollback in the file type of its changelog. */
  suspend fun collectChangeSource(model: TagModel): String? {
    // Uses the changelog of the currently selected node, not one derived from model.
    val fileType = fileType ?: LiquibaseFileType.XML
    return try {
      // The writer reads PSI while this runs on a background dispatcher, so it runs in a read
      // action. A failure returns the exception's message, shown in place of the source (null if
      // the exception has no message).
      readAction { ChangeLogWriterEP.getInstance(project, fileType).collectChangeSource(model, database, null) }
    } catch (e: Exception) {
      e.message
    }
  }

  fun getTextEditor(source: String): PreviewTextEditor = PreviewTextEditor(project, source)

  /**
   * On failure the error is shown and super is not called, so the dialog stays open; changelogs
   * written before the failure stay written.
   */
  override fun doOKAction() {
    try {
      save()
    } catch (e: Exception) {
      setErrorText(e.message ?: e.toString())
      return
    }
    super.doOKAction()
  }

  /**
   * Writes every changelog that has change sets; changes under "Ignored" are not written. Returns
   * what each writer produced.
   */
  fun save(): List<ChangeLogCreationResult<*>> {
    // Maps each main changelog's path to the directories already included from it as folders
    // during this save; it is passed to every addIncludeChangeLog call.
    val results = ArrayList<ChangeLogCreationResult<*>>()
    val includedDirs = HashMap<String, MutableSet<PsiDirectory>>()
    // Only the direct children of the root are visited.
    for (node in tree.rootNode.getChildrenNodeByUserObjectType(ChangeLogModel::class.java)) {
      // A changelog node without change sets produces no file and no result.
      if (node.getChildrenNodeByUserObjectType(ChangeSetModel::class.java).isEmpty()) continue
      val model = node.userObject as ChangeLogModel
      val fileType = model.fileType ?: defaultFileType
      // Forces the name to the chosen type's first extension. If that extension is "yaml",
      // "changes.xml" becomes "changes.yaml".
      model.fileName = DefaultChangeLogTreeBuilder.withExtension(model.fileName, fileType.fileExtensions.first())
      val writer = ChangeLogWriterEP.getInstance(project, fileType)
      val source = writer.getSourceFromTree(node, database)
      // Clipboard output writes no file, adds no include and adds nothing to results.
      if (model.saveType == ChangeLogModel.SaveType.Clipboard) {
        Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(writer.convertXmlToCurrentType(source, database)), null)
        continue
      }
      // The quoting strategy is copied from this data store's root tag by exact enum name; a
      // missing or unknown value gives QUOTE_ONLY_RESERVED_WORDS.
      val rootTag = changeLogs[model.dbConnection]
      val quotingStrategy = ObjectQuotingStrategy.entries.firstOrNull { it.name == rootTag?.getAttributeValue("objectQuotingStrategy") }
        ?: ObjectQuotingStrategy.QUOTE_ONLY_RESERVED_WORDS
      val propertyTags = rootTag?.findSubTags("property")?.toList().orEmpty()
      // Writing the file runs inside a write command, as writing PSI requires.
      val result = WriteCommandAction.runWriteCommandAction(project, Computable {
        writer.writeChangeLogIntoFile(model, source, quotingStrategy, propertyTags, database)
      })
      // The writer for the include is picked by the main changelog's extension, not by the new
      // file's type; for example, a YAML changelog included from an .xml main file goes through a
      // writer that supports XML. If no writer matches, no include is added.
      result.includeInfo?.let { info ->
        val mainFile = info.includeChangeLogFile
        val extension = mainFile.name.substringAfterLast('.')
        val mainWriter = ChangeLogWriterEP.getAll(project).firstOrNull { extension in it.supportedFileType().fileExtensions }
        WriteCommandAction.runWriteCommandAction(project, Computable { mainWriter?.addIncludeChangeLog(info, includedDirs) })
        val dir = info.file.containingDirectory
        // Keyed by the main file's path, or by its name when it has no virtual file; only folder
        // includes are recorded.
        if (info.includeAsFolder && dir != null) includedDirs.getOrPut(mainFile.virtualFile?.path ?: mainFile.name) { HashSet() }.add(dir)
      }
      result.file?.let {
        showDiffGenerationGroupNotification(project, LiquibaseResourceBundle.message("changelog.saved", it.virtualFile?.path ?: it.name),
                                            NotificationType.INFORMATION)
      }
      // Results include File and Scratch saves.
      results.add(result)
    }
    return results
  }

  /**
   * Cancels the coroutine scope and disposes the tree before the dialog itself.
   */
  override fun dispose() {
    parentDisposable.dispose()
    super.dispose()
  }

  /**
   * Walks the path from the root down and returns the first changelog model on it: the ancestor
   * changelog of a change or change set, or null under the root alone or the Ignored node.
   */
  private fun changeLogModelOf(node: DefaultMutableTreeNode?): ChangeLogModel? =
    node?.path?.firstNotNullOfOrNull { (it as? DefaultMutableTreeNode)?.userObject as? ChangeLogModel }

  companion object {
    const val ACTION_GROUP: String = "Liquibase.ChangeLogPreview"

    /**
     * A non-physical copy of the changelog, keyed by the named (else the first) data store; the
     * database type comes from that data store's URL.
     */
    private fun readChangeLog(project: Project, changeLogPath: String, dataSourceName: String?): Pair<Map<DataStore, XmlTag>, Database?> {
      // The path is resolved against the guessed project directory; a missing file throws.
      val file = ProjectUtil.guessProjectDir(project)?.findFileByRelativePath(changeLogPath)
        ?: throw IllegalArgumentException("No changelog $changeLogPath in the project")
      // The bytes are decoded as UTF-8. The name decides the file type, so the cast only succeeds
      // for a name that yields an XML file; any other name throws ClassCastException.
      val copy = PsiFileFactory.getInstance(project).createFileFromText(file.name, String(file.contentsToByteArray(), Charsets.UTF_8)) as XmlFile
      // first throws NoSuchElementException when no data store exists or none has the given name.
      val dataStore = DataSourceLoader.getInstance(project).getCustomDataStores().first { dataSourceName == null || it.name == dataSourceName }
      val url = (dataStore as? AbstractRdbmsStore)?.dbProperties?.url
      // The database is null when the store is not an RDBMS store or has no URL.
      val database = url?.let { GenerateDiffChangeLogAction.targetDatabase(DbType.fromJdbcUrl(it)) }
      // An empty file has no root tag, so the !! throws.
      return mapOf(dataStore to copy.rootTag!!) to database
    }
  }
}
