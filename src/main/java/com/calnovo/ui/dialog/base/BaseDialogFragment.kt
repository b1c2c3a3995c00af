/*
 * Base DialogFragment that registers with DialogManager by tag and priority when shown and
 * unregisters on dismiss or destroy. Its view comes from createBinding or, failing that,
 * layoutResId; then onActivityCreated runs initContent followed by configureDialog. Timer and
 * interval subscriptions deliver on the main thread and are disposed in onDestroyView, after which
 * starting new ones throws until the next onActivityCreated. On destroy the DismissListener learns
 * whether the close was a cancel.
 */
package com.calnovo.ui.dialog.base

import android.content.DialogInterface
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.annotation.LayoutRes
import androidx.annotation.StyleRes
import androidx.fragment.app.FragmentManager
import androidx.viewbinding.ViewBinding
import com.calnovo.ui.dialog.DialogManager
import com.calnovo.ui.dialog.config.DialogConfig
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers
import me.jessyan.autosize.AutoSizeCompat
import me.jessyan.autosize.AutoSizeConfig
import me.jessyan.autosize.utils.AutoSizeUtils
import java.util.concurrent.TimeUnit

abstract class BaseDialogFragment : LifecycleDialogFragment(),
    DialogInterface.OnKeyListener {

    /**
     * priority drives DialogManager admission in show; focusable selects the window flags in
     * configureDialog.
     */
    abstract val config: DialogConfig

    private var keyListener: DialogInterface.OnKeyListener? = null
    private var dismissListener: DismissListener? = null
    private var createdListener: CreatedListener? = null

    /**
     * Routed to the state-loss variant so a dismiss after the host saved its state does not throw.
     */
    override fun dismiss() {
        dismissAllowingStateLoss()
    }

    override fun dismissAllowingStateLoss() {
        // An explicit dismiss reports not cancelled; dismissOnLifecycle sets the flag back to true
        // only after this has run.
        cancelled = false
        // A dismissed dialog stops blocking others at once (onDestroy comes after the transaction
        // runs): the recorder's top-priority dialog is dismissed right before the share dialog opens.
        if (managed) {
            DialogManager.removeDialog(tag)
        }
        try {
            super.dismissAllowingStateLoss()
        } catch (ex: Exception) {
        }
    }

    /**
     * True after a back or outside cancel or a lifecycle dismissal; read in onDestroy for the
     * DismissListener.
     */
    private var cancelled = false

    override fun dismissOnLifecycle() {
        super.dismissOnLifecycle()
        cancelled = true
    }

    protected fun isCancelled(): Boolean {
        return cancelled
    }

    private var timerDisposable: Disposable? = null
    private var viewDisposable: Disposable? = null
    private var intervalDisposable: Disposable? = null
    /**
     * True between onDestroyView and the next onActivityCreated; checkNotDestroyed uses it to
     * refuse new timers.
     */
    private var destroyed = false
    protected var binding: ViewBinding? = null
        private set

    /**
     * Holds the tag passed to show; until then removeDialog uses this default.
     */
    private var tag = "bdf"
    private var managed = true

    @get:LayoutRes
    abstract val layoutResId: Int

    /**
     * A non-null result makes onCreateView use its root and keeps it in binding instead of
     * inflating layoutResId.
     */
    open fun createBinding(inflater: LayoutInflater, container: ViewGroup?): ViewBinding? {
        return null
    }

    /**
     * 对话框配置
     */
    open fun configureDialog() {
        dialog?.window?.decorView?.systemUiVisibility = DialogManager.uiVisibility
        applyWindowFlags(config.focusable)
        // Sends dialog key events through onKey below.
        dialog?.setOnKeyListener(this)

    }

    /**
     * 内容配置
     */
    @Throws(Exception::class)
    abstract fun initContent()

    fun setKeyListener(keyListener: DialogInterface.OnKeyListener) {
        this.keyListener = keyListener
    }

    fun setCreatedListener(createdListener: CreatedListener) {
        this.createdListener = createdListener
    }

    abstract fun releaseResources()

    @get:StyleRes
    abstract val themeResId: Int

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // An exception in initContent skips configureDialog, so flags and the key listener are not
        // applied; createdListener is still notified.
        try {
            destroyed = false
            initContent()
            configureDialog()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        createdListener?.onCreated()
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        cancelled = true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val themeResId = themeResId
        // Must run in onCreate, before the dialog is built, for the style and theme to take
        // effect.
        setStyle(STYLE_NO_TITLE, themeResId)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = createBinding(inflater, container)
        return if (binding == null) {
            LayoutInflater.from(context).inflate(layoutResId, container, false)
        } else {
            binding?.root
        }
    }

    override fun onDestroy() {
        // Unregistering again is harmless: removeDialog does nothing when the tag is already gone.
        releaseResources()
        if (managed) {
            DialogManager.removeDialog(tag)
        }
        super.onDestroy()
        dismissListener?.onDismiss(cancelled)
    }

    override fun onDestroyView() {
        destroyed = true
        // Disposing here stops main-thread callbacks from touching a view that no longer exists.
        if (viewDisposable != null) {
            viewDisposable?.dispose()
        }
        if (timerDisposable != null) {
            timerDisposable?.dispose()
        }
        if (intervalDisposable != null) {
            intervalDisposable?.dispose()
        }
        super.onDestroyView()
        binding = null
    }

    override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
        // The fragment's own listener wins; the global handler's answer is returned only when the
        // listener does not consume the key, otherwise false.
        if (keyListener?.onKey(dialog, keyCode, event) == true) {
            return true
        }
        val callback = DialogManager.getKeyHandler()
        callback?.let {
            return it.onKey2(this, keyCode, event)
        }
        return false
    }

    override fun show(manager: FragmentManager, tag: String?) {
        if (tag == null) return
        // Admission may dismiss lower-priority dialogs even when it then refuses; on refusal
        // nothing is shown or registered.
        if (managed && !DialogManager.canShowDialog(tag, config.priority)) {
            return
        }
        this.tag = tag
        try {
            val app = AutoSizeConfig.getInstance().application
            AutoSizeUtils.mm2px(app, 2f)
            // Applies AutoSize's density adaptation to the application resources before the dialog
            // inflates.
            AutoSizeCompat.autoConvertDensityOfGlobal(app.resources)
            super.show(manager, tag)
            if (managed) {
                DialogManager.addDialog(tag, this)
            }
        } catch (ex: Exception) {
            try {
                // If the normal show throws, for example after state was saved, the add is retried
                // allowing state loss and registered only if that commit succeeds.
                manager.beginTransaction().add(this, tag).commitAllowingStateLoss()
                if (managed) {
                    DialogManager.addDialog(tag, this)
                }
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun checkNotDestroyed() {
        if (destroyed) {
            throw IllegalArgumentException("DialogFragment is destroyed!")
        }
    }

    open fun subscribeInterval(
        initialDelay: Long,
        interval: Long,
        disposableObserver: DisposableObserver<Long>
    ) {
        checkNotDestroyed()
        if (intervalDisposable != null) {
            intervalDisposable?.dispose()
        }
        // Replaces any earlier interval; with initialDelay 0 and interval 1000 the observer gets
        // 0, 1, 2 at about one-second steps.
        intervalDisposable = Observable.interval(initialDelay, interval, TimeUnit.MILLISECONDS)
            .subscribeOn(Schedulers.io())
            .unsubscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(disposableObserver)
    }

    fun isShowing(): Boolean {
        // Fragment.isVisible, so false before the view exists and after it is hidden or removed.
        return isVisible
    }

    /**
     * 延时关闭Dialog，并重置定时器
     */
    fun dismissAfter(delayMillis: Long) {
        checkNotDestroyed()
        if (timerDisposable != null) {
            timerDisposable?.dispose()
        }
        // Each call disposes the previous timer, so dismissAfter(3000) repeated after two seconds
        // closes the dialog about five seconds after the first call.
        timerDisposable = Observable.timer(delayMillis, TimeUnit.MILLISECONDS)
            .subscribeOn(Schedulers.io())
            .unsubscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : DisposableObserver<Any>() {
                override fun onNext(o: Any) {
                    onNext((o as Number?)!!.toLong())
                }

                override fun onError(e: Throwable) {}
                // The timer completes right after its single emission, and that completion closes
                // the dialog; errors are ignored.
                override fun onComplete() {
                    dismiss()
                }

                fun onNext(t: Long) {}
            })
    }

    /**
     * 添加 flags 改变getFlags
     */
    fun applyWindowFlags(focusable: Boolean) {
        if (!focusable) {
            // When not focusable, touches outside the window reach windows behind it and the
            // dialog takes no key focus.
            dialog?.window?.addFlags(
                (WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
            )
        } else {
            dialog?.window?.clearFlags(
                (WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
            )
        }
    }

    fun setDismissListener(dismissListener: DismissListener) {
        this.dismissListener = dismissListener
    }

    /**
     * Global fallback key handler, receiving the fragment along with the key.
     */
    interface KeyHandler {
        fun onKey2(fragment: BaseDialogFragment, keyCode:Int,event: KeyEvent?):Boolean
    }

    /**
     * cancelled is also true when the host lifecycle closed the dialog.
     */
    interface DismissListener {
        /**
         * @param cancelled true 如果点击外部或返回按钮
         */
        fun onDismiss(cancelled: Boolean)
    }

    interface CreatedListener {
        /**
         * Called at the end of onActivityCreated, even when initContent threw.
         */
        fun onCreated()
    }
}
