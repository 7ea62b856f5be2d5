// Stand-in for the IDE host (platform): action groups (plugin.xml <group>) and separators
package com.intellij.openapi.actionSystem

abstract class ActionGroup : AnAction {
  constructor() : super()
  constructor(text: String?, popup: Boolean) : super(text) { isPopup = popup }
  var isPopup: Boolean = false
  abstract fun getChildren(e: AnActionEvent?): Array<AnAction>
  override fun actionPerformed(e: AnActionEvent) {}
}

open class DefaultActionGroup : ActionGroup {
  private val actions = ArrayList<AnAction>()
  constructor() : super()
  constructor(vararg actions: AnAction) : super() { this.actions.addAll(actions) }
  constructor(actions: List<AnAction>) : super() { this.actions.addAll(actions) }
  constructor(text: String?, popup: Boolean) : super(text, popup)
  /**
   * The action is added with no check, even when it is already present or is this group itself;
   * the platform's DefaultActionGroup refuses both.
   */
  fun add(action: AnAction) { actions.add(action) }
  fun addSeparator() { actions.add(Separator.getInstance()) }
  override fun getChildren(e: AnActionEvent?): Array<AnAction> = actions.toTypedArray()
}

class Separator private constructor() : AnAction() {
  override fun actionPerformed(e: AnActionEvent) {}
  companion object {
    private val instance = Separator()
    @JvmStatic fun getInstance(): Separator = instance
  }
}
