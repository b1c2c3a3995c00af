/*
 * Supplies the content view of a dialog that shows the current user's avatar and nickname, with a
 * submit area and a cancel button. createView inflates the layout, wires both buttons and fills
 * the user fields. The holder listens on EventBus from createView until onShow, and events of type
 * 20 refresh those fields. The submit area reports to the optional SubmitListener and then closes
 * the dialog, while the cancel button opens a separate login dialog over the top activity.
 */
package cn.calnovo.karaoke.box.dialog

import android.content.Context
import android.content.DialogInterface
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import cn.calnovo.karaoke.box.app.AppActivityRegistry
import cn.calnovo.karaoke.box.base.AppSettings
import cn.calnovo.karaoke.box.dialog.contenter.impl.LoginDialogContent
import cn.calnovo.karaoke.box.dialog.contenter.impl.LoginQrDialogContent
import cn.calnovo.karaoke.box.model.event.EventUserInfo
import cn.calnovo.karaoke.box.open.R
import cn.calnovo.karaoke.box.utils.UserInfoManager
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.calnovo.sdk.util.NetworkUtil
import com.calnovo.ui.dialog.DialogHolder
import com.calnovo.ui.dialog.UniversalDialog
import io.reactivex.disposables.Disposable
import me.jessyan.autosize.utils.AutoSizeUtils
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * VIP
 */
class FreeVipContenter(val callback: SubmitListener?) : DialogHolder<String>() {

    private var avatarIv: ImageView? = null
    private var nameTv: TextView? = null
    private var disposable: Disposable? = null
    private var submitArea: View? = null

    private var dialog2: UniversalDialog? = null

    // 使用委托延迟初始化
    private val optionsLazy by lazy {
        //显示样式
        RequestOptions().error(R.drawable.placeholder)
            .placeholder(R.drawable.placeholder)
            .transform(RoundedCorners(AutoSizeUtils.mm2px(dialog.context, 50f)))
            .diskCacheStrategy(DiskCacheStrategy.ALL)
    }

    private val requestOptions: RequestOptions
        get() = optionsLazy

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun eventUserInfoChange(eventUserInfo: EventUserInfo) {
        // Only events whose type is 20 re-read the user; every other event is ignored.
        if (eventUserInfo.mEventType == 20) {
            refreshUserInfo()
        }
    }


    override fun createView(context: Context, parent: ViewGroup): View {
        // Registration here pairs with the unregister in onShow, so user-change events arrive only
        // between view creation and the dialog being shown.
        EventBus.getDefault().register(this)
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_contenter_free_vip, parent, false)
        submitArea = view.findViewById(R.id.submit_area)
        submitArea?.setOnClickListener {
            callback?.onSubmit()
            // The listener is called before dismiss, so it runs while the dialog is still open.
            dialog.dismiss()
        }
        // Gives the submit area the initial focus, so key navigation starts on it.
        submitArea?.requestFocus()
        view.findViewById<View>(R.id.btn_cancel).setOnClickListener { v: View? ->
            this.showVipDialog()
        }

        avatarIv = view.findViewById(R.id.img_avatar)
        nameTv = view.findViewById(R.id.tv_name)
        // Fills the avatar and name once at creation; later updates come through
        // eventUserInfoChange.
        refreshUserInfo()
        return view
    }

    override fun onShow() {
        disposable?.dispose()
        EventBus.getDefault().unregister(this) // 注销EventBus
    }

    override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
        // Returning false leaves every key unconsumed, so the dialog's default key handling still
        // applies.
        return false
    }

    interface SubmitListener {
        fun onSubmit()
    }

    fun refreshUserInfo() {
        val userInfo = UserInfoManager.getInstance()
        userInfo.user.let {
            val context = dialog.context
            // Both view fields stay null until createView has run, so calling this earlier does
            // not touch any view.
            if (avatarIv != null && context != null) {
                Glide.with(context).load(it.headerImg)
                    .apply(requestOptions).into(
                        avatarIv!!
                    )
            }
            if (nameTv != null) {
                nameTv!!.setText(it.nickName)
            }
        }
    }


    fun showVipDialog() {
        // Without a network connection only a toast is shown, and no login dialog is built.
        if (!NetworkUtil.isNetworkAvailable(AppActivityRegistry.getInstance().getTopActivity())) {
            showToast(R.string.nonetwork_connect)
            return
        }
        // A login dialog that is already showing is kept, so repeated clicks open at most one. A
        // previous one that is no longer showing is dismissed before it is replaced.
        if (this.dialog2 == null || !this.dialog2!!.isShowing()) {
            if (this.dialog2 != null) {
                this.dialog2!!.dismissAllowingStateLoss()
            }
            // QR login content is used when pay info exists (as BaseActivity's login dialog does),
            // otherwise the plain login content.
            this.dialog2 = UniversalDialog.Builder(AppActivityRegistry.getInstance().getTopActivity().supportFragmentManager)
                .setWidth(-2)
                .clearPadding()
                .setMaskAlpha(0.5f)
                .setBackgroundColor(0)
                .setContenter(
                    if (AppSettings.getInstance().getPayInfo() != null) LoginQrDialogContent() else LoginDialogContent()
                )
                .build()

            this.dialog2?.showDialog()
        }
    }
    fun showToast(textResId: Int) {
        // The toast is skipped when the dialog has no context.
        dialog.context?.let {
            ToastHelper.getInstance().showTextAt(it, Gravity.BOTTOM, it.getString(textResId));
        }
    }
}
