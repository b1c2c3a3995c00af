/*
 * Builds and shows a configurable dialog fragment. A Builder gathers the title, message, content,
 * buttons, sizing, background, mask and dismissal settings, and the secondary constructor copies
 * them into the dialog's fields. The initContent override fills the DialogBinding in a fixed
 * order: custom content, then style and sizing, then message, title and buttons. Every view access
 * goes through getCurrentBinding, so a setter called without a binding only stores its value for
 * the next bind. Each button keeps its inflated view for later focus and cleanup, onDestroyView
 * detaches views and click handlers, and onDestroy reports whether the dialog was cancelled.
 */
package com.calnovo.ui.dialog

import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.annotation.FloatRange
import androidx.annotation.LayoutRes
import androidx.annotation.Size
import androidx.annotation.StringRes
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewbinding.ViewBinding
import com.calnovo.ui.dialog.base.BaseDialogFragment
import com.calnovo.ui.dialog.config.DialogConfig
import com.calnovo.ui.dialog.databinding.DialogBinding
import java.util.UUID
import me.jessyan.autosize.utils.AutoSizeUtils

/**
 * Settings normally arrive through Builder. The no-argument constructor leaves fManager and fTag
 * unset, so calling showDialog on such an instance throws UninitializedPropertyAccessException.
 */
class UniversalDialog : BaseDialogFragment {
    lateinit var fManager: FragmentManager
    lateinit var fTag: String

    /**
     * Set only when maxHeight is positive and the dialog is not full screen. It is kept so
     * releaseListeners can remove it from the fragment's root view.
     */
    private var layoutChangeListener: View.OnLayoutChangeListener ?= null
    //*****************************Property*************************
    //title
    private var titleText: String?= null
    @StringRes private var titleRes: Int = 0
    //content
    private var contentText: String?= null
    @StringRes private var contentRes: Int = 0
    private var contentView: View?= null
    /**
     * When set, the holder wins over contentView in bindContent and also gets first look at key
     * events in onKey, unless backDismiss is on.
     */
    private var contenter: DialogHolder<*>?= null
    //button
    var buttons: ArrayList<ButtonConfig>?= null
        private set
    //style
    @Size(3) private var gravityMargins: IntArray?= null
    /**
     * Holds left, top, right and bottom container padding. When null, bindStyle fills in
     * 30/50/30/50 mm-unit defaults and keeps them.
     */
    @Size(4) private var padding: IntArray?= null
    private var animStyle: Int = 0
    private var animated: Boolean = true
    /** dismiss control*/
    var maskDismissable: Boolean = true
        private set
    /**
     * A mask tap dismisses only when this and maskDismissable are both true. The system's own
     * cancel paths follow maskDismissable alone, through setCancelable.
     */
    var dismissEnabled: Boolean = true
    private var autoDismiss: Boolean = false
    /**
     * Only bindStyle reads this, so changing it after the views are bound does not affect the
     * current showing.
     */
    private var autoDismissDelay: Long = 8000L
    private var targetLifecycleEvent: Lifecycle.Event = Lifecycle.Event.ON_DESTROY
    /**
     * When true, onKey dismisses on every key event, whatever its key code or action.
     */
    private var backDismiss: Boolean = false
    /** size */
    private var fullScreen: Boolean = false
    /**
     * 0 means unset. bindStyle replaces it with 700 mm units converted to px and stores the
     * result.
     */
    private var width: Int = 0
    private var height: Int = ViewGroup.LayoutParams.WRAP_CONTENT
    /**
     * A positive value caps the container's height after layout. It is ignored when fullScreen is
     * set.
     */
    var maxHeight: Int = 0
    /** Priority against the dialogs already showing (DialogManager reads it from [config]). */
    var priority: Int = 0
    private var cornerRadius: Int = 0
        private set
    /** background */
    private var backgroundDrawable: Drawable?= null
    @DrawableRes private var backgroundRes: Int = 0
    /**
     * As an int, Color.WHITE is -1, the same value bindStyle treats as no colour. So this default,
     * or any explicit white, leaves the container's layout background in place.
     */
    @ColorInt private var backgroundColor: Int = Color.WHITE
    /**
     * The same -1 rule as backgroundColor applies: white skips the mask-colour branch and leaves
     * the choice to maskAlpha.
     */
    @ColorInt private var maskColor: Int = Color.WHITE
    @FloatRange(from = 0.0, to = 1.0)  private var maskAlpha: Float = 0f
    private var lifecycleListener: LifecycleListener? = null

    /**
     * Installed on each inflated button. It dismisses first when dismissOnClick is set and then
     * calls the listener, so the listener runs on a dialog already dismissing and receives the
     * clicked view.
     */
    internal class ButtonClickHandler(private val button: ButtonConfig, private val dialog: UniversalDialog) : View.OnClickListener {
        override fun onClick(v: View) {
            if (button.dismissOnClick) {
                dialog.dismiss()
            }
            val listener = button.listener
            listener?.onClick(dialog, v)
        }
    }

    constructor()

    /**
     * Copies every Builder setting. When no tag was given, a random UUID is used, so each such
     * dialog gets its own fragment tag.
     */
    constructor(builder: Builder) : this() {
        fManager = builder.fragmentManager
        fTag = builder.fragmentTag ?: UUID.randomUUID().toString()
        titleText = builder.titleText
        titleRes = builder.titleRes
        contentText = builder.contentText
        contentRes = builder.contentRes
        contentView = builder.contentView
        contenter = builder.contenter
        buttons = builder.buttons
        animStyle = builder.animStyle
        animated = builder.animated
        maskDismissable = builder.maskDismissable
        dismissEnabled = builder.dismissEnabled
        autoDismiss = builder.autoDismiss
        autoDismissDelay = builder.autoDismissDelay
        targetLifecycleEvent = builder.lifecycleEvent
        backDismiss = builder.backDismiss
        fullScreen = builder.fullScreen
        width = builder.width
        height = builder.height
        maxHeight = builder.maxHeight
        gravityMargins = builder.gravityMargins
        padding = builder.padding
        backgroundDrawable = builder.background
        backgroundRes = builder.backgroundRes
        backgroundColor = builder.backgroundColor
        cornerRadius = builder.cornerRadius
        maskAlpha = builder.maskAlpha
        maskColor = builder.maskColor
        lifecycleListener = builder.listener
        // The button at focusIndex takes the focus when the dialog shows.
        builder.buttons?.getOrNull(builder.focusIndex)?.requestFocus = true
    }

     /** * 绑定按钮 *  */
    private fun bindButtons() {
        // Runs last in initContent. Each button is inflated with the buttons container as parent
        // but not attached, which gives its root the LinearLayout params that the margin lines
        // below cast to.
        if (buttons != null) {
            for (button in buttons!!) {
                val inflater = LayoutInflater.from(context)
                // A ButtonConfig without layoutRes uses R.layout.dialog_button. Whatever layout is
                // used must have a TextView root, or the cast throws ClassCastException.
                val layout = inflater.inflate(if (button.layoutRes == 0) R.layout.dialog_button else button.layoutRes, getCurrentBinding()?.dialogUniversalButtons, false) as TextView
                // Literal text wins over textRes. With neither set, the layout's own text stays.
                if (button.text != null) {
                    layout.text = button.text
                }
                else if (button.textRes != 0) {
                    layout.setText(button.textRes)
                }
                // Focus is requested here before the view is in a window. requestButtonFocus
                // repeats the request later.
                if(button.requestFocus){
                    layout.requestFocus()
                }
                layout.setOnClickListener(ButtonClickHandler(button, this))

                //set padding
                if (button.padding == null) {
                    // Default margins of 30 mm units on each side are written back into the
                    // ButtonConfig, so a later binding reuses them. Only indexes 0 and 2 are read,
                    // as left and right margins.
                    button.padding = intArrayOf(AutoSizeUtils.mm2px(layout.context, 30f),0, AutoSizeUtils.mm2px(layout.context, 30f),0)
                }
                (layout.layoutParams as LinearLayout.LayoutParams).leftMargin = button.padding!![0]
                (layout.layoutParams as LinearLayout.LayoutParams).rightMargin = button.padding!![2]

                // Kept so requestButtonFocus and onDestroyView can reach the button after binding.
                button.view = layout
                getCurrentBinding()?.dialogUniversalButtons?.addView(layout)
            }
        }

        // The row is hidden both for a null list and for an empty one, such as a Builder with no
        // addButton call.
        if (buttons != null && buttons!!.size > 0) {
            getCurrentBinding()?.dialogUniversalButtons?.visibility = View.VISIBLE
        } else {
            getCurrentBinding()?.dialogUniversalButtons?.visibility = View.GONE
        }
    }

    /*** * set content * */
    fun setContentRes(@StringRes contentRes: Int) {
        // bindMessage checks contentText first, so a resource set here shows only when no literal
        // text was given.
        this.contentRes = contentRes
        bindMessage()
    }

    /*** * bind Title * */
    private fun bindTitle() {
        // Literal title wins over titleRes. The title view is then hidden whenever its text ends
        // up empty, including when neither value was set and the layout text is empty.
        if (titleText != null) {
            getCurrentBinding()?.dialogUniversalTitle?.text = titleText
        } else if (titleRes != 0) {
            getCurrentBinding()?.dialogUniversalTitle?.setText(titleRes)
        }
        getCurrentBinding()?.dialogUniversalTitle?.visibility = if(getCurrentBinding()?.dialogUniversalTitle?.text.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    /** * 绑定内容 *  */
    fun setContenter(contenter: DialogHolder<*>) { //设置holder
        // Replaces any earlier holder. bindContent clears the content area before adding the new
        // holder's view.
        this.contenter = contenter
        bindContent()
    }

    /*** * bind content * */
    private fun bindContent() {
        // The holder gets a back reference, and its createView result replaces the container's
        // children. context!! throws NullPointerException if the fragment has no context at that
        // moment.
        if (contenter != null) {
            contenter?.dialog = this
            getCurrentBinding()?.dialogUniversalContent?.removeAllViews()
            getCurrentBinding()?.dialogUniversalContent?.addView(contenter?.createView(context!!, getCurrentBinding()?.dialogUniversalContent!!))
        } else if (contentView != null) {
            (contentView?.parent as ViewGroup?)?.removeView(contentView)
            getCurrentBinding()?.dialogUniversalContent?.removeAllViews()
            getCurrentBinding()?.dialogUniversalContent?.addView(contentView)
        }
    }

    /*** * bind style * */
    private fun bindStyle() {
        // set background
        if (backgroundDrawable != null) {
            // Background precedence is the drawable, then the drawable resource, then any colour
            // other than -1.
            getCurrentBinding()?.dialogUniversalContainer?.background = backgroundDrawable
        } else if (backgroundRes != 0) {
            getCurrentBinding()?.dialogUniversalContainer?.setBackgroundResource(backgroundRes)
        } else if (backgroundColor != -1) {
            getCurrentBinding()?.dialogUniversalContainer?.setBackgroundColor(backgroundColor)
        }
        // Clips the container to a rounded outline. The provider reads the view's size on each
        // outline query, so the rounding follows size changes.
        if (cornerRadius > 0) getCurrentBinding()?.dialogUniversalContainer?.apply {
            outlineProvider = object : android.view.ViewOutlineProvider() {
                override fun getOutline(view: View, outline: android.graphics.Outline) =
                    outline.setRoundRect(0, 0, view.width, view.height, cornerRadius.toFloat())
            }
            clipToOutline = true
        }

        // Example: maskColor -1 and maskAlpha 0.5 give Color.argb(127, 0, 0, 0), because 0.5 × 255
        // = 127.5 is truncated. maskAlpha 0 leaves the mask's own background.
        if (maskColor != -1) {
            getCurrentBinding()?.dialogUniversalMask?.setBackgroundColor(maskColor)
        }else if (maskAlpha > 0) {
            getCurrentBinding()?.dialogUniversalMask?.setBackgroundColor(Color.argb((maskAlpha * 255).toInt(), 0, 0, 0))
        }

        // set padding
        if (padding == null) {
            // The default is stored in the field, so a second bindStyle reuses the same px values.
            padding = intArrayOf(AutoSizeUtils.mm2px(context, 30f), AutoSizeUtils.mm2px(context, 50f), AutoSizeUtils.mm2px(context, 30f),  AutoSizeUtils.mm2px(context, 50f))
        }
        getCurrentBinding()?.dialogUniversalContainer?.setPadding(padding!![0], padding!![1], padding!![2], padding!![3])

        // set dimension
        if (fullScreen) {
            // Full screen makes the container match its parent. The content area matches too, but
            // only when a holder or content view exists; width, height and maxHeight are not
            // applied.
            getCurrentBinding()?.dialogUniversalContainer?.layoutParams?.width = ViewGroup.LayoutParams.MATCH_PARENT
            getCurrentBinding()?.dialogUniversalContainer?.layoutParams?.height = ViewGroup.LayoutParams.MATCH_PARENT
            if (contenter != null || contentView != null) {
                getCurrentBinding()?.dialogUniversalContent?.layoutParams?.width = ViewGroup.LayoutParams.MATCH_PARENT
                getCurrentBinding()?.dialogUniversalContent?.layoutParams?.height = ViewGroup.LayoutParams.MATCH_PARENT
            }
        } else {
            // In the fixed-size case, the content area and the container get the same width.
            // Height stays WRAP_CONTENT unless the Builder set one.
            if (width == 0) {
                width = AutoSizeUtils.mm2px(context, 700f) // set default width
            }
            getCurrentBinding()?.dialogUniversalContent?.layoutParams?.width = width
            getCurrentBinding()?.dialogUniversalContainer?.layoutParams?.width = width
            getCurrentBinding()?.dialogUniversalContainer?.layoutParams?.height = height
            // layout  change listener
            if (maxHeight > 0) {
                // Runs on every layout of the fragment's root view. For example, with maxHeight
                // 600 and a container laid out at 800 px, its layout height is set to 600; heights
                // at or below the cap are left alone.
                layoutChangeListener = View.OnLayoutChangeListener { v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
                    getCurrentBinding()?.dialogUniversalContainer?.let {
                        if (it.height > maxHeight) {
                            it.layoutParams.height = maxHeight
                        }
                    }
                }
                view?.addOnLayoutChangeListener(layoutChangeListener)
            }
        }

        // The casts require the container's params to be FrameLayout.LayoutParams. For example,
        // Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL sets only bottomMargin from index 2, because
        // the horizontal bits match neither LEFT nor RIGHT.
        if (gravityMargins != null) {
            (getCurrentBinding()?.dialogUniversalContainer?.layoutParams as FrameLayout.LayoutParams).gravity = gravityMargins!![0]
            when ((getCurrentBinding()?.dialogUniversalContainer?.layoutParams as FrameLayout.LayoutParams).gravity and Gravity.HORIZONTAL_GRAVITY_MASK) {
                Gravity.LEFT -> {
                    (getCurrentBinding()?.dialogUniversalContainer?.layoutParams as FrameLayout.LayoutParams).leftMargin = gravityMargins!![1]
                }
                Gravity.RIGHT -> {
                    (getCurrentBinding()?.dialogUniversalContainer?.layoutParams as FrameLayout.LayoutParams).rightMargin = gravityMargins!![1]
                }
            }
            when ((getCurrentBinding()?.dialogUniversalContainer?.layoutParams as FrameLayout.LayoutParams).gravity and Gravity.VERTICAL_GRAVITY_MASK) {
                Gravity.TOP -> {
                    (getCurrentBinding()?.dialogUniversalContainer?.layoutParams as FrameLayout.LayoutParams).topMargin = gravityMargins!![2]
                }
                Gravity.BOTTOM -> {
                    (getCurrentBinding()?.dialogUniversalContainer?.layoutParams as FrameLayout.LayoutParams).bottomMargin = gravityMargins!![2]
                }
            }
        }

        // set dismiss control
        setCancelable(maskDismissable)
        // The listener calls the base's dismissOnLifecycle only while both flags are true at tap
        // time.
        getCurrentBinding()?.dialogUniversalMask?.setOnClickListener(View.OnClickListener {
            if (maskDismissable && dismissEnabled) {
                dismissOnLifecycle()
            }
        })
        // Schedules dismissal through the base each time bindStyle runs, using the delay current
        // at that moment (8000 ms unless changed).
        if (autoDismiss) {
            dismissAfter(autoDismissDelay)
        }
        setLifecycleEvent(targetLifecycleEvent)
    }
    /*** * bind message * */
    private fun bindMessage() {
        // Same precedence and hiding rule as bindTitle, applied to the message view.
        if (contentText != null) {
            getCurrentBinding()?.dialogUniversalMessage?.text = contentText
        } else if (contentRes != 0) {
            getCurrentBinding()?.dialogUniversalMessage?.setText(contentRes)
        }
        getCurrentBinding()?.dialogUniversalMessage?.visibility = if (getCurrentBinding()?.dialogUniversalMessage?.text.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * Called from onDestroyView, so the root view does not keep the maxHeight listener after the
     * view is destroyed.
     */
    private fun releaseListeners() {
        if (layoutChangeListener != null) {
            view?.removeOnLayoutChangeListener(layoutChangeListener)
        }
        layoutChangeListener = null
    }

    /**
     * A new config is built on each read, so a priority changed after construction is seen the
     * next time the config is read.
     */
    override val config: DialogConfig get() { // 设置默认动画
        val config = DialogConfig(animated, animStyle)
        config.priority = priority
        return config
    }

    override val layoutResId: Int get() {
        return R.layout.dialog
    }

    override fun createBinding(inflater: LayoutInflater, group: ViewGroup?): ViewBinding {
        // Inflates with the fragment's own layoutInflater and no parent. The inflater and group
        // parameters are not used.
        return DialogBinding.inflate(layoutInflater)
    }
    /*
   * 设置窗口配置
   * */
    override fun configureDialog() {
        // Strips the decor view's padding and background and makes the window fill the screen. The
        // layout's mask then covers everything, and placement is left to bindStyle's gravity and
        // margins.
        super.configureDialog()
        if (dialog != null) {
            val window = dialog!!.window
            if (window != null) {
                window.getDecorView().setPadding(0, 0, 0, 0)
                window.getDecorView().setBackgroundColor(Color.TRANSPARENT)
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            }
        }
    }

    override fun initContent() { // 初始化内容
        // Content is attached before bindStyle sizes the content area.
        bindContent()
        bindStyle()// 绑定样式
        bindMessage()// 绑定信息
        bindTitle()// 绑定标题
        bindButtons()
    }

    override fun releaseResources() { // 释放资源
        if (contenter != null) {
            contenter?.onShow()
        }
        // Dropping the reference means a later bindContent without a holder adds nothing.
        contentView = null
    }

    override fun dismissAllowingStateLoss() {
        // Clears the dialog's show, cancel and dismiss listeners before the base dismissal, so
        // none of them is invoked by this dismissal.
        if (getDialog() != null) {
            getDialog()!!.setOnShowListener(null)
            getDialog()!!.setOnCancelListener(null)
            getDialog()!!.setOnDismissListener(null)
        }
        super.dismissAllowingStateLoss()
    }

    override val themeResId: Int get() {
        return R.style.dialog_universal
    }

    /** Redraws the dialog after its views were changed from outside. */
    fun refresh() {
        // invalidate asks only for a redraw, not a new layout pass.
        getCurrentBinding()?.root?.invalidate()
    }

    fun getCurrentBinding(): DialogBinding? {
        // Returns null before the base has a binding, after it is released, or when the binding is
        // another ViewBinding type. Every bind method then becomes a no-op.
        if (binding != null && binding is DialogBinding) {
            return binding as DialogBinding
        }
        return null
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) { // 在此回调中通知监听器
        super.onActivityCreated(savedInstanceState)
        // onReady receives this dialog after the base's onActivityCreated has run.
        if (lifecycleListener != null) {
            lifecycleListener!!.onReady(this)
        }
        // The chosen button takes the focus once the window has laid it out.
        getCurrentBinding()?.root?.post { requestButtonFocus() }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        AutoSizeUtils.mm2px(context, 1f) // 返回值未使用
    }

    override fun onDestroy() {
        super.onDestroy()
        // Reports the base's isCancelled() result, then drops the listener so the dialog keeps no
        // reference to it.
        if (lifecycleListener != null) {
            lifecycleListener!!.onStateChange(isCancelled())
        }
        lifecycleListener = null
    }

    override fun onDestroyView() {
        // Buttons and content are detached before super, so a reused contentView has no parent
        // left. Then the mask and button click handlers, which reference this dialog, are removed.
        getCurrentBinding()?.dialogUniversalButtons?.removeAllViews()
        getCurrentBinding()?.dialogUniversalContent?.removeAllViews()
        releaseListeners()
        getCurrentBinding()?.dialogUniversalMask?.setOnClickListener(null)
        if (buttons != null) {
            for (button in buttons!!) {
                if (button.view != null) {
                    button.view?.setOnClickListener(null)
                }
            }
        }
        super.onDestroyView()
    }

    override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
        // Checked before the holder, so with backDismiss set the holder never sees keys.
        if (backDismiss) {
            dismiss()
            return true
        }

        // The holder acts as a DialogInterface.OnKeyListener. A true return from it consumes the
        // key; otherwise the base handles it.
        val customKeyListener: DialogInterface.OnKeyListener? = contenter // 委托给内容处理器
        if (customKeyListener != null && customKeyListener.onKey(dialog, keyCode, event)) {
            return true
        }
        return super.onKey(dialog, keyCode, event)
    }

    /** * 生命周期监听器接口 *  */
    interface LifecycleListener {
        /**
         * onReady is called from onActivityCreated. onStateChange is called from onDestroy with
         * the base's isCancelled() result.
         */
        fun onReady(dialog: UniversalDialog)
        fun onStateChange(isCancelled: Boolean)
    }

    /** * 按钮点击监听器接口 */
    interface ButtonClickListener { fun onClick(dialog: UniversalDialog, v: View) }

    /*** * 对话框按钮配置类 */
    class ButtonConfig {
        internal var text: String ?= null
        @StringRes internal var textRes: Int = 0
        @LayoutRes internal var layoutRes: Int = 0
        /**
         * Only indexes 0 and 2 are read, as left and right margins. A null value gets a default in
         * bindButtons.
         */
        @Size(4) internal var padding: IntArray?= null
        /**
         * Set by setRequestFocus or by the Builder's focusIndex. Several buttons may have it;
         * requestButtonFocus asks each in list order, so the last one that accepts focus keeps it.
         */
        internal var requestFocus: Boolean = false
        internal var dismissOnClick: Boolean = true
        internal var listener: ButtonClickListener? = null
        /**
         * Assigned by bindButtons and read by requestButtonFocus and onDestroyView.
         */
        internal var view: View? = null
        fun setDismissOnClick(dismissOnClick: Boolean): ButtonConfig {
            this.dismissOnClick = dismissOnClick
            return this
        }
        fun setRequestFocus(requestFocus: Boolean): ButtonConfig {
            this.requestFocus = requestFocus
            return this
        }
        fun setLayoutRes(@LayoutRes layoutRes: Int): ButtonConfig {
            this.layoutRes = layoutRes
            return this
        }
        fun setPadding(leftPadding: Int, topPadding: Int, rightPadding: Int, bottomPadding: Int): ButtonConfig {
            this.padding = intArrayOf(leftPadding, topPadding, rightPadding, bottomPadding)
            return this
        }
        fun setListener(listener: ButtonClickListener): ButtonConfig {
            this.listener = listener
            return this
        }
        fun setTextRes(@StringRes textRes: Int): ButtonConfig {
            this.textRes = textRes
            return this
        }
        fun setText(text: String): ButtonConfig {
            this.text = text
            return this
        }

        fun setView(view: View?) {
            this.view = view
        }

        /** The button's view once the dialog has bound it, else null. */
        fun getView(): View? = view
    }

    /*** * set content * */
    fun setContent(content: String) {
        this.contentText = content
        bindMessage()
    }

    /**
     * Each setter returns this for chaining. The built dialog receives the same buttons list and
     * padding arrays, not copies, so addButton after build also changes that dialog's list.
     */
    class Builder {
        internal val fragmentManager: FragmentManager
        internal var fragmentTag: String ?= null
        internal var titleText: String ?= null
        @StringRes internal var titleRes: Int = 0
        internal var contentText: String ?= null
        @StringRes internal var contentRes: Int = 0
        internal var contentView: View ?= null
        internal var contenter: DialogHolder<*>?= null
        internal var buttons: ArrayList<ButtonConfig>?= null
        internal var animStyle: Int = 0
        internal var animated: Boolean = true
        internal var maskDismissable: Boolean = true
        internal var dismissEnabled: Boolean = true
        internal var autoDismiss: Boolean = false
        internal var autoDismissDelay: Long = 8000L
        internal var lifecycleEvent: Lifecycle.Event = Lifecycle.Event.ON_DESTROY
        internal var backDismiss: Boolean = false
        internal var fullScreen: Boolean = false
        internal var width: Int = 0
        internal var height: Int = ViewGroup.LayoutParams.WRAP_CONTENT
        internal var maxHeight: Int = 0
        @Size(3) internal var gravityMargins: IntArray?= null
        @Size(4) internal var padding: IntArray ?= null
        internal var background: Drawable? = null
        @DrawableRes internal var backgroundRes: Int = 0
        /**
         * -1 means unset for bindStyle, and it is also the int value of Color.WHITE.
         */
        @ColorInt internal var backgroundColor: Int = -1
        // 描述蒙层透明度
        @FloatRange(from = 0.0, to = 1.0) internal var maskAlpha: Float = 0f
        @ColorInt internal var maskColor: Int = -1
        internal var listener: UniversalDialog.LifecycleListener ?= null
        /**
         * -1 means no button. getOrNull in the dialog constructor turns any out-of-range index
         * into no focus.
         */
        internal var focusIndex: Int = -1

        constructor(fManager : FragmentManager) {
            this.fragmentManager = fManager
        }

        constructor(manager: FragmentManager, tag: String) : this(manager) {
            this.fragmentTag = tag
        }

        /*** * 设置标题 *  */
        fun setTitle(title: String): Builder {
            this.titleText = title
            return this
        }

        /*** * return dialog reference to listener * */
        fun setListener(listener: UniversalDialog.LifecycleListener): Builder {
            this.listener = listener
            return this
        }

        fun setBackDismiss(backDismiss: Boolean): Builder {
            this.backDismiss = backDismiss
            return this
        }

        /**
         * The delay is in milliseconds and is handed to dismissAfter when the dialog's style is
         * bound.
         */
        fun setAutoDismiss(autoDismiss: Boolean, delayMillis: Long): Builder {
            this.autoDismiss = autoDismiss
            this.autoDismissDelay = delayMillis
            return this
        }

        /*** * 设置背景 *  */
        fun setBackground(background: Drawable): Builder {
            this.background = background
            return this
        }

        fun setBackgroundColor(@ColorInt backgroundColor: Int): Builder {
            this.backgroundColor = backgroundColor
            return this
        }

        internal var cornerRadius: Int = 0
        /** Rounds the dialog's corners (px). */
        fun setCornerRadius(radius: Int): Builder {
            this.cornerRadius = radius
            return this
        }

        fun setMaskAlpha(@FloatRange(from = 0.0, to = 1.0) alpha: Float): Builder {
            this.maskAlpha = alpha
            return this
        }

/*** * 设置背景资源 *  */
        fun setBackgroundRes(@DrawableRes backgroundRes: Int): Builder {
            this.backgroundRes = backgroundRes
            return this
        }

        /*** * 设置遮罩是否可点击 *  */
        fun setMaskDismissable(maskDismissable: Boolean): Builder {
            this.maskDismissable = maskDismissable
            return this
        }

        fun setDismissEnabled(dismissEnabled: Boolean): Builder {
            this.dismissEnabled = dismissEnabled
            return this
        }

        /*** * 设置内容资源 *  */
        fun setContentRes(@StringRes contentRes: Int): Builder {
            this.contentRes = contentRes
            return this
        }

        /***  * 设置内容视图 *  */
        fun setContentView(contentView: View): Builder {
            this.contentView = contentView
            return this
        }

        /***  * 设置内容处理器 */
        fun setContenter(contenter: DialogHolder<*>): Builder {
            this.contenter = contenter
            return this
        }
        fun setContentText(content: String): Builder {
            this.contentText = content
            return this
        }

        fun setLifecycleEvent(lifecycle: Lifecycle.Event): Builder {
            this.lifecycleEvent = lifecycle
            return this
        }

        fun setHeight(height: Int): Builder {
            this.height = height
            return this
        }

        /**
         * The horizontal margin applies only for LEFT or RIGHT gravity, and the vertical margin
         * only for TOP or BOTTOM.
         */
        fun setGravityMargins(gravity: Int, horizontalMargin: Int, verticalMargin: Int): Builder {
            this.gravityMargins = intArrayOf(gravity, horizontalMargin, verticalMargin)
            return this
        }


        /*** * 设置最大高度限制 *  */
        fun setMaxHeight(maxHeight: Int): Builder {
            this.maxHeight = maxHeight
            return this
        }

        /**
         * Gives zero padding, unlike a null value, which makes bindStyle use its default.
         */
        fun clearPadding(): Builder {
            this.padding = intArrayOf(0, 0, 0, 0)
            return this
        }

        fun setPadding(padding: Int): Builder {
            this.padding = intArrayOf(padding, padding, padding, padding)
            return this
        }
        /**
         * The array is kept as given. It must hold at least four values, or bindStyle throws
         * ArrayIndexOutOfBoundsException.
         */
        fun setPadding(@Size(4) padding: IntArray): Builder {
            this.padding = padding
            return this
        }

        fun setAnimStyle(animStyle: Int): Builder {
            this.animStyle = animStyle
            return this
        }
        /**
         * Buttons keep insertion order, which is also the order they are added to the button row.
         */
        fun addButton(button: ButtonConfig): Builder {
            if (this.buttons == null) {
                this.buttons = ArrayList()
            }
            this.buttons!!.add(button)
            return this
        }

        /** Index of the button that takes the focus; the buttons may be added afterwards. */
        fun setFocusIndex(focusIndex: Int): Builder {
            this.focusIndex = focusIndex
            return this
        }

        fun setTitleRes(@StringRes titleRes: Int): Builder {
            this.titleRes = titleRes
            return this
        }

        /*** * build dialog instance * */
        fun build(): UniversalDialog {
            return UniversalDialog(this)
        }

        fun setWidth(width: Int): Builder {
            this.width = width
            return this
        }
    }

    /**
     * Skips buttons whose view is not bound yet, so a call before bindButtons does nothing.
     */
    fun requestButtonFocus() {
        if (buttons == null) return
        for (button in buttons!!) {
            if(button.requestFocus){
                if (button.view != null) {
                    button.view?.requestFocus()
                }
            }
        }
    }

    /*** * 设置是否自动消失 *  */
    fun setAutoDismiss(autoDismiss: Boolean) {
        // Only bindStyle reads this, so it affects the next binding, not one already done.
        this.autoDismiss = autoDismiss
    }

    /*** * 设置自动消失延迟 *  */
    fun setAutoDismissDelay(delayMillis: Long) {
        this.autoDismissDelay = delayMillis
    }

    /**
     * Synchronizes on this dialog instance. fManager and fTag must have been set by the Builder
     * constructor.
     */
    @Synchronized
    fun showDialog() {
        show(fManager, fTag)
    }
}
