/*
 * Shows a modal dialog that explains a diff-generation failure, using the exception's root-cause
 * message turned into HTML with clickable links. The companion's show drops cancellations, logs
 * the error and then builds the dialog. createCenterPanel renders the text from
 * convertExceptionTextToPresentation, and MyHyperlinkListener acts on each anchor's href. An href
 * is one of three things: a fixed "#" marker from the companion, that settings marker followed by
 * ATTR_PATH_SEPARATOR and an attribute path, or a bare "entityFqn#attrName" path that resolves to
 * a PsiField.
 */
package com.intellij.liquibase.orm

import com.intellij.ide.BrowserUtil
import com.intellij.jpa.jpb.model.backend.ed.indexing.EntitySearch
import com.intellij.jpa.jpb.model.core.model.dbtype.DbType
import com.intellij.jpa.jpb.model.model.EntityAttributePsi
import com.intellij.jpa.jpb.model.ui.dialog.HDialogWrapper
import com.intellij.jpa.jpb.model.util.DbUtils
import com.intellij.liquibase.core.msg.LiquibaseResourceBundle
import com.intellij.liquibase.orm.gui.settings.db.TypeMappingsConfigurable
import com.intellij.liquibase.orm.util.showDiffGenerationGroupNotification
import com.intellij.notification.NotificationType
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.options.ex.ConfigurableVisitor
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsContexts
import com.intellij.openapi.util.NlsSafe
import com.intellij.openapi.util.SystemInfo
import com.intellij.psi.PsiField
import com.intellij.util.ExceptionUtil
import com.intellij.util.PsiNavigateUtil
import com.intellij.util.ui.HTMLEditorKitBuilder
import com.intellij.util.ui.JBUI
import com.intellij.xml.util.XmlStringUtil
import java.util.concurrent.CancellationException
import java.util.function.Predicate
import javax.swing.JComponent
import javax.swing.JEditorPane
import javax.swing.event.HyperlinkEvent
import javax.swing.event.HyperlinkListener

@Suppress("CompanionObjectInExtension")
internal class DiffGeneratorErrorDialog private constructor(
        project: Project,
        val exception: Exception,
        val dbType: DbType?,
        val dialogTitle: @NlsContexts.DialogTitle String
) : HDialogWrapper(project) {
    init {
        title = dialogTitle
        init()
    }

    override fun createCenterPanel(): JComponent {
        val messagePane = JEditorPane()
        messagePane.editorKit = HTMLEditorKitBuilder.simple()
        messagePane.isEditable = false
        messagePane.isOpaque = false
        messagePane.border = null
        messagePane.margin = JBUI.emptyInsets()
        messagePane.text = convertExceptionTextToPresentation()
        messagePane.addHyperlinkListener(MyHyperlinkListener())
        // The 600 by 100 size passes through JBUI.size, so it is scaled for the current UI scale.
        messagePane.preferredSize = JBUI.size(600, 100)
        return messagePane
    }

    private fun showAttrNotFoundNotification(attrPath: String) {
        showDiffGenerationGroupNotification(project,
                LiquibaseResourceBundle.message("attribute.not.found", attrPath))

    }

    /**
     * Takes the root cause's message, then the outer exception's message, then a non-empty
     * fallback. The text is HTML-escaped and its newlines become <br> before any markup is added,
     * so the links appended later are not escaped.
     */
    private fun convertExceptionTextToPresentation(): @NlsSafe String {
        val exc = ExceptionUtil.getRootCause(exception)
        var text = XmlStringUtil.convertToHtmlContent(exc.message
                ?: exception.message
                ?: ExceptionUtil.getNonEmptyMessage(exception, exception.toString()))
                .replace("\n", "<br>")

        // The prefix check runs on the escaped text, so the bundle prefix must match after
        // escaping.
        val isCannotMapType = text.startsWith(LiquibaseResourceBundle.messageWithColon("cannot.map.sql.type"))

        if (isCannotMapType) {
            // The attribute path is the last word of the message
            val attrPath = text.trim().substringAfterLast(" ")
            // For example, text ending in "com.a.User#name" gives attrPath of length 15. The last
            // 15 characters are cut off and replaced by an anchor around the same path.
            val attrNameLen = attrPath.length
            val textWithoutAttrName = text.substring(0, text.length - attrNameLen)

            // The href is the bare path. The listener matches none of its markers, so a click on
            // it falls to the attribute-navigation branch.
            val attrNamePresentation = "<a href='$attrPath'>$attrPath</a>"

            // The second link's href is, for example,
            // "#db_migration_settings?attrPath=com.a.User#name". It starts with
            // DB_MIGRATION_SETTINGS_URL, so it opens the type-mapping settings.
            text = textWithoutAttrName + attrNamePresentation +
                    "<br><br>${LiquibaseResourceBundle.message("explicitly.specify.map.sql.type", "$DB_MIGRATION_SETTINGS_URL$ATTR_PATH_SEPARATOR$attrPath")}"
        } else if (SystemInfo.isWindows && text.contains("Connection could not be created to jdbc:sqlserver://", true)) {
            // A certificate-path error adds the trust-certificate instruction, and any other such
            // failure adds the integrated-security one.
            @Suppress("HardCodedStringLiteral")
            val moreTextWin = if (text.contains("unable to find valid certification path")) {
                "<br><br>${LiquibaseResourceBundle.message("trustServerCertificateInstructionForIdeaUltimate")}"

            } else {
                "<br><br>${LiquibaseResourceBundle.message("integratedSecurityInstructionForIdeaUltimate", "???", DbUtils.NATIVE_LIBS_ROOT)}"
            }
            text += moreTextWin

        }

        // The stack-trace link is always added. The report link is left out for type-mapping
        // errors.
        text += "<br><br><a href='$SHOW_STACK_TRACE'>Show stack trace</a>"
        if (!isCannotMapType) {
            text += "<br><a href='$SEND_EXCEPTION_REPORT'>Send exception report</a>"
        }

        return "<html>$text</html>"
    }

    inner class MyHyperlinkListener: HyperlinkListener {
        override fun hyperlinkUpdate(e: HyperlinkEvent) {
            // Hover enter and exit events are ignored.
            if (e.eventType != HyperlinkEvent.EventType.ACTIVATED) return
            val link = e.description
            // Branch order matters: "#" markers and web URLs are tested first, and anything else
            // is treated as an attribute path.
            when {
                link.startsWith(DB_MIGRATION_SETTINGS_URL) -> showMappingSettingsDialog(link)
                link == SHOW_STACK_TRACE -> showStackTrace()
                link == SEND_EXCEPTION_REPORT -> sendExceptionReport()
                link.startsWith("https://") || link.startsWith("http://") -> BrowserUtil.browse(link)
                else -> {
                    // When the path is not found, a notification is shown and the dialog stays
                    // open.
                    val foundAttr = findAttributeByPath(link) ?: run {
                        showAttrNotFoundNotification(link)
                        return
                    }
                    PsiNavigateUtil.navigate(foundAttr)
                    close(CANCEL_EXIT_CODE)
                }
            }
        }

        private fun showMappingSettingsDialog(link: String) {
            // The main type's id is null when no dbType was given.
            val mainDbTypeId = dbType?.let { DbType.getMainType(it).id }

            val attrTypeFqn = getAttrTypeFqn(link)

            // The settings dialog opens on the configurable whose id matches
            // TypeMappingsConfigurable.ID. The mapping is added later with ModalityState.any() so
            // it can run while the modal settings window is open. The cast skips this if the
            // configurable has another type.
            ShowSettingsUtil.getInstance().showSettingsDialog(project,
                    Predicate<Configurable> { ConfigurableVisitor.getId(it) == TypeMappingsConfigurable.ID }) { configurable ->
                ApplicationManager.getApplication().invokeLater({
                    (configurable as? TypeMappingsConfigurable)?.addMappingType(mainDbTypeId, attrTypeFqn)
                }, ModalityState.any())
            }
            close(CANCEL_EXIT_CODE)
        }

        private fun getAttrTypeFqn(link: String): String? {
            // substringAfter returns the whole link if the separator is missing, and that link
            // then fails the two-part split in findAttributeByPath.
            val attrPath = link.substringAfter(ATTR_PATH_SEPARATOR)
            val foundAttr = findAttributeByPath(attrPath) ?: return null
            val attributePsi = EntityAttributePsi.getInstance(foundAttr)
            // A converter's type class wins over the attribute's own type. The result is null when
            // the attribute is not found.
            return attributePsi.converter?.typeClass?.qualifiedName
                    ?: attributePsi.type.fqn
        }

        private fun findAttributeByPath(path: String): PsiField? {
            // "com.a.User#name" splits into entity "com.a.User" and field "name". Any other number
            // of parts returns null.
            val entityAndAttr = path.split("#")
            if (entityAndAttr.size != 2) {
                return null
            }
            val entityFqn = entityAndAttr[0]
            val attrName = entityAndAttr[1]
            val entityClass = EntitySearch.getInstance(project).findByQualifiedName(entityFqn) ?: return null
            // Passing true also searches the entity's superclasses for the field.
            return entityClass.findFieldByName(attrName, true)
        }

        private fun showStackTrace() {
            // Uses the full throwable text of the outer exception, not just the root cause.
            val stackTrace = ExceptionUtil.getThrowableText(exception)
            StackTraceDialog(project, stackTrace, dialogTitle).show()
        }

        private fun sendExceptionReport() {
        }

    }

    companion object {

        /**
         * These hrefs start with "#" so they never look like web links.
         */
        const val DB_MIGRATION_SETTINGS_URL = "#db_migration_settings"
        const val SHOW_STACK_TRACE = "#show_stack_trace"
        const val SEND_EXCEPTION_REPORT = "#send_exception_report"

        const val ATTR_PATH_SEPARATOR="?attrPath="

        fun show(
                project: Project,
                exception: Exception,
                dbType: DbType?,
                dialogTitle: @NlsContexts.DialogTitle String = LiquibaseResourceBundle.message("diff.changes.generator.error")) {
            val exc = ExceptionUtil.getRootCause(exception)
            // A ProcessCanceledException root cause closes silently, with no notification.
            if (exc is ProcessCanceledException) {
                return
            }

            // Both the root cause and the outer exception are checked, and a cancellation shows a
            // warning instead of the dialog.
            if (exc is CancellationException || exception is CancellationException) {
                showDiffGenerationGroupNotification(project,
                        LiquibaseResourceBundle.message("generating.snapshot.canceled"),
                        NotificationType.WARNING)
                return
            }

            // The error is logged before the dialog opens.
            Logger.getInstance(DiffGeneratorErrorDialog::class.java)
                    .warn("Exception when generating diff changes", exception)

            DiffGeneratorErrorDialog(project, exception, dbType, dialogTitle)
                    .show()
        }

    }
}
