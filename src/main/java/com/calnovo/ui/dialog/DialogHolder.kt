/*
 * Abstract holder that builds a dialog's content view, reacts in onShow and handles keys as an
 * OnKeyListener; dialog must be assigned before it is read.
 */
package com.calnovo.ui.dialog

import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup

abstract class DialogHolder<T> : DialogInterface.OnKeyListener {

    lateinit var dialog: UniversalDialog

    abstract fun onShow()

    abstract fun createView(context: Context, parent: ViewGroup): View

}
