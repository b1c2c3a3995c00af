package com.calnovo.ui.dialog.config

/**
 * A dialog's settings: its animation, its priority against the dialogs already showing
 * (DialogManager lets a higher one replace lower ones), and whether its window takes key focus.
 */
class DialogConfig(val animated: Boolean = true, val animStyle: Int = 0) {
    var priority: Int = 0
    var focusable: Boolean = true

    constructor(priority: Int) : this() {
        this.priority = priority
    }
}
