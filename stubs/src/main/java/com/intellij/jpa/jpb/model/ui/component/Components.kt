// Stand-in for the IDE host (JPA model): small Swing components of the JPA model (tables, list editor, data-source combo, text with completion)
package com.intellij.jpa.jpb.model.ui.component

import com.intellij.database.psi.DbPsiFacadeImpl
import com.intellij.jpa.jpb.model.core.model.dbtype.DbType
import com.intellij.jpa.jpb.model.core.msg.JpaModelBundle
import com.intellij.jpa.jpb.model.ui.swing.JpbAbstractTableModel
import com.intellij.openapi.Disposable
import com.intellij.openapi.options.ConfigurationException
import com.intellij.openapi.project.Project
import com.intellij.ui.AnActionButton
import com.intellij.ui.ToolbarDecorator
import com.intellij.ui.table.JBTable
import com.intellij.util.ui.EditableModel
import com.intellij.util.ui.ListItemEditor
import java.awt.BorderLayout
import java.awt.Component
import java.beans.XMLEncoder
import java.io.ByteArrayOutputStream
import java.util.IdentityHashMap
import javax.swing.DefaultListCellRenderer
import javax.swing.DefaultListModel
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JMenuItem
import javax.swing.JPanel
import javax.swing.JPopupMenu
import javax.swing.JTextField
import javax.swing.SwingUtilities
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener

abstract class EditableTable<T>(private val movable: Boolean) : JBTable() {
  private val tableModel = object : JpbAbstractTableModel<T>(ArrayList()), EditableModel {
    override fun createColumnMetaInfo() = this@EditableTable.createColumnMetaInfo().toMutableList()
    override fun addRow() { addNewValue() }
    override fun removeRow(idx: Int) = removeItem(idx)
    override fun exchangeRows(oldIndex: Int, newIndex: Int) {
      items[oldIndex] = items[newIndex].also { items[newIndex] = items[oldIndex] }
      fireTableRowsUpdated(minOf(oldIndex, newIndex), maxOf(oldIndex, newIndex))
    }
    override fun canExchangeRows(oldIndex: Int, newIndex: Int) = movable && newIndex in items.indices
  }

  init {
    model = tableModel
    tableModel.init()
  }

  abstract fun createColumnMetaInfo(): List<JpbAbstractTableModel.ColumnMetaInfo<T, *>>

  abstract fun newValue(rowIdx: Int): T

  open fun addNewValue(): Int {
    if (isEditing) cellEditor.stopCellEditing()
    val row = tableModel.addItem(newValue(tableModel.rowCount))
    setRowSelectionInterval(row, row)
    return row
  }

  val values: List<T> get() {
    if (isEditing) cellEditor.stopCellEditing()
    return tableModel.items.toList()
  }

  fun setData(data: List<T>) = tableModel.setItems(data)

  fun createTableDecoratorPanel(): JComponent =
    ToolbarDecorator.createDecorator(this).apply { if (!movable) disableUpDownActions() }.createPanel()
}

open class SListModelEditor<T>(private val itemEditor: ListItemEditor<T>) {
  class Model<T> : DefaultListModel<T>() {
    val items: List<T> get() = (0 until size).map { getElementAt(it) }
  }

  val model = Model<T>()
  val list: JList<T> = JList(model)
  private val copies = IdentityHashMap<T, T>()
  private var original: List<T> = emptyList()

  val toolbarDecorator: ToolbarDecorator = ToolbarDecorator.createDecorator(list).setAddAction { addActionPerformed(it) }

  init {
    list.cellRenderer = object : DefaultListCellRenderer() {
      override fun getListCellRendererComponent(l: JList<*>?, value: Any?, index: Int, selected: Boolean, focus: Boolean): Component {
        @Suppress("UNCHECKED_CAST") val item = value as T?
        val label = super.getListCellRendererComponent(l, item?.let { itemEditor.getName(copies[it] ?: it) }, index, selected, focus) as JLabel
        label.icon = getIcon(item)
        return label
      }
    }
  }

  open fun getIcon(item: T?): Icon? = null

  open fun addActionPerformed(anActionButton: AnActionButton) {
    model.addElement(itemEditor.getItemClass().getDeclaredConstructor().newInstance())
    list.selectedIndex = model.size - 1
  }

  fun disableUpDownActions() {
    toolbarDecorator.disableUpDownActions()
  }

  val selected: Any? get() = list.selectedValue

  fun getMutable(item: T): T? = if (original.none { it === item }) item else copies.getOrPut(item) { itemEditor.clone(item, true) }

  fun createComponent(): JComponent = toolbarDecorator.createPanel()

  fun reset(items: List<T>) {
    original = items.toList()
    copies.clear()
    model.clear()
    items.forEach { model.addElement(it) }
    if (items.isNotEmpty()) list.selectedIndex = 0
  }

  val isModified: Boolean
    get() = model.items.size != original.size || model.items.indices.any { model.items[it] !== original[it] } ||
      copies.any { (item, copy) -> !sameBean(item, copy) }

  fun ensureNonEmptyNames(message: String) {
    if (model.items.any { itemEditor.getName(copies[it] ?: it).isBlank() }) throw ConfigurationException(message)
  }

  fun apply(): List<T> {
    val result = model.items.map { copies[it] ?: it }
    val selectedIndex = list.selectedIndex
    reset(result)
    if (selectedIndex in result.indices) list.selectedIndex = selectedIndex
    return result
  }

  private fun sameBean(a: T, b: T): Boolean = a == b || runCatching { beanText(a) == beanText(b) }.getOrDefault(false)

  private fun beanText(o: Any?): String = ByteArrayOutputStream().also { out -> XMLEncoder(out).use { it.writeObject(o) } }.toString(Charsets.UTF_8)
}

class DataSourceField(val project: Project, private val loadAllDataSources: Boolean = false) : JComboBox<DataSourceField.Item>() {
  class Item(val id: String?, val name: String) {
    override fun toString() = name
  }

  fun initItems() {
    removeAllItems()
    addItem(Item(null, JpaModelBundle.message("data.source.none")))
    DbPsiFacadeImpl.getInstance(project).dataSources
      .filter { loadAllDataSources || DbType.fromJdbcUrl(it.localDataSource.url) != DbType.UNKNOWN }
      .forEach { addItem(Item(it.uniqueId, it.name)) }
  }

  fun selectByDataSourceId(id: String?) {
    selectedItem = (0 until itemCount).map { getItemAt(it) }.firstOrNull { it.id == id } ?: getItemAt(0)
  }

  fun getSelectedDataSourceId(): String? = (selectedItem as Item?)?.id
}

class TextFieldWithAutoCompletionWithPopupButton(val project: Project) : JPanel(BorderLayout()), Disposable {
  private val textField = JTextField()
  private val popup = JPopupMenu()
  private var items: List<String> = emptyList()
  private var filling = false

  init {
    add(textField, BorderLayout.CENTER)
    add(JButton("\u25BC").apply { isFocusable = false; addActionListener { showPopup(all = true) } }, BorderLayout.EAST)
    textField.document.addDocumentListener(object : DocumentListener {
      override fun insertUpdate(e: DocumentEvent) = typed()
      override fun removeUpdate(e: DocumentEvent) = typed()
      override fun changedUpdate(e: DocumentEvent) {}
    })
  }

  var text: String
    get() = textField.text
    set(value) {
      filling = true
      try { textField.text = value } finally { filling = false }
    }

  fun setAutoCompletionItems(items: Collection<String>) {
    this.items = items.distinct().sorted()
  }

  private fun typed() {
    if (!filling && textField.isShowing) SwingUtilities.invokeLater { showPopup(all = false) }
  }

  private fun showPopup(all: Boolean) {
    popup.isVisible = false
    popup.removeAll()
    val prefix = textField.text.substringAfterLast(',').trim()
    val matches = items.filter { all || (prefix.isNotEmpty() && it.contains(prefix, true) && it != prefix) }.take(30)
    if (matches.isEmpty() || !textField.isShowing) return
    matches.forEach { item ->
      popup.add(JMenuItem(item).apply {
        addActionListener { text = textField.text.substringBeforeLast(',', "").let { if (it.isEmpty()) item else "$it,$item" } }
      })
    }
    popup.show(textField, 0, textField.height)
    textField.requestFocusInWindow()
  }

  override fun dispose() {
    popup.isVisible = false
  }
}
