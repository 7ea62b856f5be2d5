// Stand-in for the IDE host (platform): PSI base classes; a TreePsiElement's text is its leaf text or its children's text, so offsets and edits stay exact
package com.intellij.psi.impl

import com.intellij.lang.Language
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.psi.*

abstract class PsiElementBase : UserDataHolderBase(), PsiElement {
  // Elements here are edited in place with no write-action check, where the platform demands write
  // access for each PSI change.
  override fun getLanguage(): Language = containingFile?.language ?: Language.ANY
  override fun getManager(): PsiManager = PsiManager.getInstance(project)
  override fun getParent(): PsiElement? = null
  override fun getChildren(): Array<PsiElement> = PsiElement.EMPTY_ARRAY
  override fun getFirstChild(): PsiElement? = children.firstOrNull()
  override fun getLastChild(): PsiElement? = children.lastOrNull()
  override fun getNextSibling(): PsiElement? = parent?.children?.let { s -> s.getOrNull(s.indexOf(this) + 1) }
  override fun getPrevSibling(): PsiElement? = parent?.children?.let { s -> s.getOrNull(s.indexOf(this) - 1) }
  override fun getContainingFile(): PsiFile? = parent?.containingFile
  override fun getTextRange(): TextRange = TextRange(0, text?.length ?: 0)
  override fun getTextOffset(): Int = textRange.startOffset
  override fun getText(): String? = null
  // Returns the element itself, where the platform contract gives a copy in a new non-physical
  // file.
  override fun copy(): PsiElement = this
  override fun add(element: PsiElement): PsiElement = throw UnsupportedOperationException("add to $this")
  override fun delete(): Unit = throw UnsupportedOperationException("delete $this")
  override fun replace(newElement: PsiElement): PsiElement = throw UnsupportedOperationException("replace $this")
  override fun isValid() = true
  override fun isWritable() = false
  override fun isPhysical() = false
  override fun getReference(): PsiReference? = references.firstOrNull()
  override fun getReferences(): Array<PsiReference> = ReferenceProvidersRegistry.getReferences(this)
  override fun getNavigationElement(): PsiElement = this
}

open class TreePsiElement(@JvmField var leafText: String? = null) : PsiElementBase() {
  internal var parentNode: TreePsiElement? = null
  internal val kids = ArrayList<TreePsiElement>()
  internal var projectRef: Project? = null
  private var deleted = false

  protected open fun newEmpty() = TreePsiElement()
  fun addKid(k: TreePsiElement, index: Int = kids.size): TreePsiElement { k.parentNode = this; kids.add(index, k); return k }
  fun root(): TreePsiElement { var n = this; while (true) n = n.parentNode ?: return n }
  fun indexInParent() = parentNode?.kids?.indexOfFirst { it === this } ?: -1

  override fun getProject(): Project = projectRef ?: root().projectRef ?: error("detached PSI element without a project")
  override fun getParent(): PsiElement? = parentNode
  override fun getChildren(): Array<PsiElement> = kids.toTypedArray()
  override fun getNextSibling(): PsiElement? = parentNode?.kids?.getOrNull(indexInParent() + 1)
  override fun getPrevSibling(): PsiElement? = parentNode?.kids?.getOrNull(indexInParent() - 1)
  override fun getContainingFile(): PsiFile? = root() as? PsiFile
  override fun getText(): String = leafText ?: StringBuilder().also { appendText(it) }.toString()
  private fun appendText(sb: StringBuilder) { if (leafText != null) sb.append(leafText) else kids.forEach { it.appendText(sb) } }
  fun length(): Int = leafText?.length ?: kids.sumOf { it.length() }
  override fun getTextRange(): TextRange {
    var start = 0; var n = this
    while (true) { val p = n.parentNode ?: break; for (k in p.kids) { if (k === n) break; start += k.length() }; n = p }
    return TextRange(start, start + length())
  }
  override fun isValid() = !deleted && ((root() as? PsiFile)?.isValid ?: true)
  override fun isWritable() = true
  override fun isPhysical() = (root() as? PsiFile)?.isPhysical ?: false

  override fun copy(): PsiElement = copyTree().also { c -> TreePsiElement().also { it.projectRef = c.projectRef }.addKid(c) } // a copy sits in a holder, so it can be replaced
  fun copyTree(): TreePsiElement = newEmpty().also { c -> c.leafText = leafText; c.projectRef = project; kids.forEach { c.addKid(it.copyTree()) } }
  protected fun changed() = (root() as? PsiFileImpl)?.treeChanged()
  internal fun own(e: PsiElement) = (e as? TreePsiElement ?: throw UnsupportedOperationException("cannot insert $e")).let { if (it.parentNode == null && it.root() !is PsiFile) it else it.copyTree() }
  override fun add(element: PsiElement): PsiElement = addKid(own(element)).also { changed() }
  private fun detach(p: TreePsiElement) { parentNode = null; deleted = true; projectRef = p.project }
  override fun delete() { val p = parentNode ?: return; p.kids.removeAt(indexInParent()); detach(p); p.changed() }
  override fun replace(newElement: PsiElement): PsiElement {
    val p = parentNode ?: throw UnsupportedOperationException("replace a root")
    val c = own(newElement)
    p.kids[indexInParent()] = c; c.parentNode = p; detach(p); p.changed()
    return c
  }
  override fun toString() = javaClass.simpleName + ":" + (leafText ?: "").take(30)
}
