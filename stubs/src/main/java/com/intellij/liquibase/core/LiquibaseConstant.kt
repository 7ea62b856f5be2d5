// Stand-in for the IDE host (Liquibase core plug-in): changelog file kinds, change names and their icons
package com.intellij.liquibase.core

import com.intellij.psi.PsiFile
import com.intellij.psi.xml.XmlFile
import liquibase.Scope
import liquibase.change.AbstractChange
import liquibase.change.ChangeFactory
import java.awt.Color
import java.awt.Component
import java.awt.Font
import java.awt.Graphics
import java.awt.RenderingHints
import javax.swing.Icon

object LiquibaseConstant {
  private val PRECONDITION_CHANGES = setOf(
    "addAutoIncrement", "addColumn", "addLookupTable", "addDefaultValue", "addNotNullConstraint", "addForeignKeyConstraint", "addPrimaryKey",
    "addUniqueConstraint", "createIndex", "createSequence", "createTable", "createView", "dropColumn", "dropSequence", "dropForeignKeyConstraint",
    "dropIndex", "dropDefaultValue", "dropPrimaryKey", "dropTable", "dropUniqueConstraint", "dropNotNullConstraint", "renameColumn",
    "renameSequence", "renameTable", "renameView", "delete", "deleteData", "alterSequence", "insert", "insertData", "update", "updateData",
    "loadData", "mergeColumns", "mergeColumn", "modifyDataType", "setTableRemarks", "setColumnRemarks",
  )
  private val icons = HashMap<String, Icon?>()

  @JvmStatic fun isLiquibaseChangeLog(file: PsiFile?): Boolean = when {
    file == null -> false
    file is XmlFile -> file.rootTag?.localName == "databaseChangeLog"
    else -> file.name.substringAfterLast('.').lowercase().let { ext ->
      val text = runCatching { file.text }.getOrNull() ?: ""
      if (ext == "sql") text.trimStart().startsWith("--liquibase formatted sql", true)
      else ext in LiquibaseFileType.entries.flatMap { it.fileExtensions } && "databaseChangeLog" in text
    }
  }

  @JvmStatic fun isAutoRollbackSupported(tagName: String): Boolean {
    val change = runCatching { Scope.getCurrentScope().getSingleton(ChangeFactory::class.java).create(tagName) }.getOrNull() ?: return false
    return generateSequence<Class<*>>(change.javaClass) { it.superclass }.takeWhile { it != AbstractChange::class.java && it != Any::class.java }
      .any { c -> c.declaredMethods.any { it.name == "createInverses" && it.parameterCount == 0 } }
  }

  @JvmStatic fun isPreconditionAvailable(changeName: String): Boolean = changeName in PRECONDITION_CHANGES

  @JvmStatic fun getIconByTag(tagName: String): Icon? = synchronized(icons) {
    icons.getOrPut(tagName) {
      when {
        tagName == "databaseChangeLog" || tagName.startsWith("include") -> LiquibaseIcons.Changelog
        tagName == "changeSet" -> LiquibaseIcons.Changeset
        !isKnownChange(tagName) -> null
        tagName.startsWith("create") || tagName.startsWith("add") || tagName.startsWith("insert") -> LetterIcon("+", Color(0x59A869))
        tagName.startsWith("drop") || tagName.startsWith("delete") -> LetterIcon("-", Color(0xDB5860))
        else -> LetterIcon("~", Color(0x389FD6))
      }
    }
  }

  internal fun isKnownChange(tagName: String): Boolean =
    runCatching { tagName in Scope.getCurrentScope().getSingleton(ChangeFactory::class.java).definedChanges }.getOrDefault(false)
}

object LiquibaseIcons {
  @JvmField val Changelog: Icon = LetterIcon("L", Color(0x2762A8))
  @JvmField val Changeset: Icon = LetterIcon("S", Color(0x9AA7B0))
}

private class LetterIcon(private val letter: String, private val color: Color) : Icon {
  override fun getIconWidth() = 16
  override fun getIconHeight() = 16
  override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
    val g2 = g.create() as java.awt.Graphics2D
    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
    g2.color = color
    g2.fillRoundRect(x + 1, y + 1, 14, 14, 4, 4)
    g2.color = Color.WHITE
    g2.font = Font(Font.SANS_SERIF, Font.BOLD, 11)
    val fm = g2.fontMetrics
    g2.drawString(letter, x + (16 - fm.stringWidth(letter)) / 2, y + (16 + fm.ascent - fm.descent) / 2)
    g2.dispose()
  }
}

enum class LiquibaseFileType(vararg extensions: String) {
  XML("xml"), YAML("yaml", "yml"), JSON("json"), SQL("sql");
  val fileExtensions: List<String> = extensions.toList()
}

class LiquibaseCreator {
  enum class ObjectQuotingStrategy { LEGACY, QUOTE_ALL_OBJECTS, QUOTE_ONLY_RESERVED_WORDS }
}
