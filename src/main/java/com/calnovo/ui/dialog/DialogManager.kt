/*
 * Keeps a registry of shown dialogs keyed by tag, in insertion order, and uses each dialog's
 * config priority to decide which may appear. BaseDialogFragment calls canShowDialog and addDialog
 * from show, and removeDialog from dismiss and onDestroy. All map access is synchronized on this
 * object.
 */
package com.calnovo.ui.dialog

import com.calnovo.ui.dialog.base.BaseDialogFragment

/**
 * 管理 Dialog
 */
object DialogManager {

    private val dialogs = LinkedHashMap<String, BaseDialogFragment>()

    /**
     * Applied as the decor view's systemUiVisibility in every dialog's configureDialog.
     */
    var uiVisibility = 0

    private var keyHandler: BaseDialogFragment.KeyHandler? = null

    @Synchronized
    fun addDialog(tag: String, dialog: BaseDialogFragment) {
        dialogs[tag] = dialog
    }

    @Synchronized
    fun canShowDialog(tag: String, priority: Int): Boolean {
        if (dialogs.containsKey(tag)) {
            return false
        }
        //iterate并发删除会出问题
        val iterator = dialogs.entries.iterator()
        // Entries are checked oldest first and lower-priority ones are dismissed on the way, so
        // with [A p1, B p5] and a new p3, A is dismissed and then B refuses the new dialog.
        while (iterator.hasNext()) {
            val value = iterator.next().value
            if (value.config.priority > priority) {
                //原有的dialog优先级大于要显示的dialog
                return false
            } else if (value.config.priority == priority) {
                // An equal priority admits the new dialog and leaves this and later entries in
                // place, except at Int.MAX_VALUE, where the existing dialog keeps its place and
                // the new one is refused.
                return priority != Int.MAX_VALUE
            }
            // Removed before the dismiss, which takes the dialog out of the map itself.
            iterator.remove()
            value.dismiss()
        }
        return true
    }

    @Synchronized
    fun dismissAll() {
        val iterator = dialogs.entries.iterator()
        while (iterator.hasNext()) {
            val value = iterator.next().value
            iterator.remove()
            value.dismiss()
        }
    }

    @Synchronized
    fun dismissOthers(priority: Int) {
        val iterator = dialogs.entries.iterator()
        while (iterator.hasNext()) {
            val value = iterator.next().value
            // Only dialogs whose priority exactly equals the argument survive, whether higher or
            // lower.
            if (value.config.priority != priority) {
                iterator.remove()
                value.dismiss()
            }
        }
    }

    @Synchronized
    fun removeDialog(tag: String) {
        if (dialogs.containsKey(tag)) {
            dialogs.remove(tag)
        }
    }

    /**
     * Consulted by BaseDialogFragment.onKey only when the fragment's own key listener does not
     * consume the key.
     */
    fun getKeyHandler(): BaseDialogFragment.KeyHandler? {
        return keyHandler
    }
}
