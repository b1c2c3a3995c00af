/*
 * Ties a DialogFragment to its host's lifecycle. On attach it observes the parent fragment's
 * lifecycle, or the activity's when there is no parent, and it stops observing in onDestroyView.
 * When the host reaches the chosen event, or ON_DESTROY in any case, dismissOnLifecycle dismisses
 * the dialog with state loss allowed and ignores any exception.
 */
package com.calnovo.ui.dialog.base

import android.content.Context
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * DialogFragment 关联宿主生命周期
 */
open class LifecycleDialogFragment: DialogFragment(), LifecycleEventObserver {
    /**
     * Extra host event that closes the dialog; ON_DESTROY always does, so the default adds
     * nothing.
     */
    private var lifecycleEvent = Lifecycle.Event.ON_DESTROY

    open fun dismissOnLifecycle() {
        try {
            dismissAllowingStateLoss()
        } catch (ex: Exception) {
        }
    }

    protected fun setLifecycleEvent(event: Lifecycle.Event) {
        lifecycleEvent = event
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        (if (parentFragment != null) {
            parentFragment!!.lifecycle
        } else {
            activity!!.lifecycle
        }).addObserver(this)
    }

    override fun onDestroyView() {
        (if (parentFragment != null) {
            parentFragment!!.lifecycle
        } else {
            activity!!.lifecycle
        }).removeObserver(this)
        super.onDestroyView()
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        // With setLifecycleEvent(ON_PAUSE) the dialog closes as soon as the host pauses.
        if (lifecycleEvent == event || event == Lifecycle.Event.ON_DESTROY) {
            dismissOnLifecycle()
        }
    }
}
