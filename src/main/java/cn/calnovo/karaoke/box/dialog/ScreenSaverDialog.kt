/*
 * Shows a full-screen screen-saver dialog that reuses the exit-app layout to display the first
 * banner image of the supplied data, hiding the exit and cancel buttons and showing a tips text.
 * Clicking the image, or pressing Enter or the D-pad center, dismisses the dialog and opens that
 * banner's target through AppContext, chosen by its targetType. Escape and Back only notify the
 * DismissListener. setActivity must be called before any target is opened, because the open calls
 * use the lateinit activity. When resources are released, the current fragment of the hosting
 * activity is asked to take the initial focus back.
 */
package cn.calnovo.karaoke.box.dialog

import android.content.DialogInterface
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import cn.calnovo.karaoke.box.activity.base.BaseActivity
import cn.calnovo.karaoke.box.databinding.DialogExitAppLayoutBinding
import cn.calnovo.karaoke.box.fragment.base.BaseFragment
import cn.calnovo.karaoke.box.model.ScreenSaverBean
import cn.calnovo.karaoke.box.navigation.AppContext
import cn.calnovo.karaoke.box.open.R
import cn.calnovo.karaoke.box.track.TrackManager
import cn.calnovo.karaoke.box.view.CubeFocusGridView
import cn.calnovo.track.TrackType
import com.alibaba.fastjson.JSON
import com.bumptech.glide.Glide
import com.calnovo.epg.model.target.TargetAdOpen
import com.calnovo.epg.model.target.TargetApkGroup
import com.calnovo.epg.model.target.TargetGoodsOpen
import com.calnovo.epg.model.target.TargetPageOpen
import com.calnovo.epg.model.target.TargetUrlOpen
import com.calnovo.epg.model.target.TargetWebOpen
import com.calnovo.sdk.util.StringUtils
import com.calnovo.ui.dialog.base.BaseDialogFragment
import com.calnovo.ui.dialog.config.DialogConfig
import me.jessyan.autosize.utils.AutoSizeUtils

/**
 * 息屏广告弹窗
 */
class ScreenSaverDialog(
    private val screenSaverData: ScreenSaverBean.DataDTO,
    private val screenSaverDialogDismiss: DismissListener
) : BaseDialogFragment(), View.OnFocusChangeListener, AdapterView.OnItemSelectedListener {
    private lateinit var scrollView: HorizontalScrollView
    private var gridView: CubeFocusGridView? = null
    private var exitBinding: DialogExitAppLayoutBinding? = null
    private lateinit var bgIv: ImageView
    private lateinit var btnLl: LinearLayout
    private lateinit var detailCancelBtn: Button
    private lateinit var exitBtn: Button
    private lateinit var adContainer: FrameLayout
    private lateinit var tipsScreenSaver: TextView

    /**
     * Set only through setActivity. If a target is opened before that, the access throws inside
     * openTarget's try block and the failure is only logged.
     */
    private lateinit var baseActivity: BaseActivity<*>

    override val config: DialogConfig get() {
        return DialogConfig(3)
    }

    override val layoutResId: Int get() {
        return R.layout.dialog_exit_app_layout
    }

    override fun createBinding(inflater: LayoutInflater, parent: ViewGroup?): ViewBinding? {
        // The lateinit views are assigned here, so createBinding must run before initContent
        // touches them. The same binding is handed back to the base class.
        exitBinding = DialogExitAppLayoutBinding.inflate(inflater, parent, false)
        exitBinding?.let {
            scrollView = it.dialogExitAppScrollView
            gridView = it.dialogExitAppGridView
            bgIv = it.dialogExitAppBgIv
            btnLl = it.exitAppBtnLl
            detailCancelBtn = it.dialogExitAppDetailCancelBtn
            exitBtn = it.dialogExitAppExitBtn
            adContainer = it.adLayout
            tipsScreenSaver = it.tipsScreenSaver
        }
        return exitBinding
    }


    override fun initContent() {
        layoutButtons()
        // Both buttons are hidden after layoutButtons has wired them, which leaves the image and
        // the tips text as the visible content.
        exitBtn.visibility = View.GONE
        detailCancelBtn.visibility = View.GONE
        tipsScreenSaver.visibility = View.VISIBLE

        // 仅显示一张背景图
        val bannerImageUrl = screenSaverData.data?.firstOrNull()?.srcImg
        // Only a non-empty URL is loaded; otherwise bgIv keeps whatever the layout gives it.
        if (bannerImageUrl?.isNotEmpty() == true) {
            Glide.with(this)
                .load(bannerImageUrl)
                .into(bgIv)
        }
        bgIv.setOnClickListener {
            dismissAndOpenTarget()
        }
    }

    //    退出弹窗+按钮
    private fun layoutButtons() {
        // The cast requires btnLl to sit in a RelativeLayout. The row is pinned to the parent
        // bottom with a 100 mm margin converted to pixels.
        val layoutParams = btnLl.layoutParams as RelativeLayout.LayoutParams
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        layoutParams.bottomMargin = AutoSizeUtils.mm2px(context, 100f)
        btnLl.layoutParams = layoutParams

        detailCancelBtn.setOnClickListener { view: View? ->
            //退出窗口，有目标数据时打开目标
            dismissAllowingStateLoss()
            // Unlike dismissAndOpenTarget, this path never notifies the DismissListener itself and
            // ignores openTarget's result.
            val target = screenSaverData.data?.firstOrNull()?.target
            if (target?.targetData == null) {
                return@setOnClickListener
            }
            openTarget()
        }
    }

    // 关闭弹窗并打开第一项的目标，无目标数据时直接通知退出
    private fun dismissAndOpenTarget(): Boolean {
        dismissAllowingStateLoss()
        val banner = screenSaverData.data?.firstOrNull()
        val target = banner?.target
        // When there is no target data, the listener is notified and the method returns true.
        // Otherwise it returns false, and the listener is notified only when openTarget returns
        // true, so adOpen and goodsOpen targets leave it un-notified.
        if (target?.targetData == null) {
            screenSaverDialogDismiss.onDismiss()
            return true
        } else {
            if (openTarget()) {
                screenSaverDialogDismiss.onDismiss()
                // 退出窗口
            }
        }
        return false
    }

    //事件传递
    private fun openTarget(): Boolean {
        // A missing banner, a missing target or an empty targetType all count as handled and
        // return true without opening anything.
        val banner = screenSaverData.data?.firstOrNull() ?: return true
        val target = banner.target ?: return true
        val sourceId = banner.name
        // targetData is turned back into JSON text so that each branch can parse it into its own
        // typed target class.
        val textData = JSON.toJSONString(target.targetData)
        if (StringUtils.isEmpty(target.targetType)) {
            return true
        }
        try {
            when (target.targetType) {
                "urlOpen" -> {
                    val urlOpen = JSON.parseObject(textData, TargetUrlOpen::class.java)
                    // Non-blank ns, type and id values are joined with underscores for tracking.
                    // For example, ns "a", type null and id "7" give "a_7". If all three are
                    // blank, no event is tracked, but the URL still opens.
                    val pageName = arrayOf(urlOpen.ns, urlOpen.type, urlOpen.id)
                        .filterNotNull()
                        .filter { !it.isNullOrBlank() }
                        .joinToString(separator = "_")
                    if (pageName.isNotEmpty()) {
                        TrackManager.getInstance().trackEvent(TrackType.page_open2, pageName, "screen_saver_dialog")
                    }
                    AppContext.openUrl(baseActivity, urlOpen, sourceId)
                    return true
                }
                "pageOpen" -> {
                    val pageOpen = JSON.parseObject(textData, TargetPageOpen::class.java)
                    // Without braces, this if guards only the tracking call; the page opens either
                    // way.
                    if (pageOpen.pageCode?.isNotBlank() == true)
                    TrackManager.getInstance().trackEvent(TrackType.page_open2, pageOpen.pageCode, "screen_saver_dialog")
                    AppContext.openPage(baseActivity, pageOpen, sourceId)
                    return true
                }
                "apkGroup" -> {
                    val apkGroup = JSON.parseObject(textData, TargetApkGroup::class.java)
                    AppContext.openApkGroup(baseActivity, apkGroup, sourceId)
                    return true
                }
                "webOpen" -> {
                    val webOpen = JSON.parseObject(textData, TargetWebOpen::class.java)
                    AppContext.openWeb(baseActivity, webOpen, sourceId)
                    return true
                }

                "adOpen" -> {
                    val pageOpen = JSON.parseObject(textData, TargetAdOpen::class.java)
                    AppContext.openAd(baseActivity, pageOpen, sourceId, true)
                    // Ad and goods targets return false, so dismissAndOpenTarget skips onDismiss
                    // for them and passes false on to the key handler.
                    return false
                }

                "goodsOpen" -> {
                    val goodsOpen = JSON.parseObject(textData, TargetGoodsOpen::class.java)
                    AppContext.openGoods(baseActivity, goodsOpen, sourceId, true)
                    return false
                }
                "apkOpen" -> {
                    // apkOpen
                    return true
                }
                else -> ToastHelper.getInstance()
                    .showBottomText(baseActivity, getString(R.string.notice_need_update_to_use))
            }
        } catch (e: Exception) {
            // Parsing or opening failures are only logged, and the method still returns true.
            com.orhanobut.logger.Logger.d(e.toString())
        }
        return true
    }


    override fun onFocusChange(v: View?, hasFocus: Boolean) {
    }

    override fun onItemSelected(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
    }

    override fun dismiss() {
        // Each call to this dismiss notifies the listener after the base dismiss has run.
        super.dismiss()
        // 退出广告窗口
        screenSaverDialogDismiss.onDismiss()
    }

    interface DismissListener {
        fun onDismiss()
    }

    override fun onStart() {
        super.onStart()
        // 设置为全屏（通过 LayoutParams.MATCH_PARENT）
        val window = dialog?.window
        // Applied in onStart, when the dialog window exists, so the window fills the screen in
        // both directions.
        window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
    }

    override val themeResId: Int get() {
        return R.style.dialog_full_screen
    }

    fun setActivity(activity: BaseActivity<*>) {
        this.baseActivity = activity
    }

    override fun releaseResources() {
        // Tells the current fragment that the dialog closed, so it takes the focus back; any cast
        // or lookup failure is swallowed.
        try {
            ((context as BaseActivity<*>).getCurrentFragment() as BaseFragment<*>).requestInitialFocus()
        } catch (e: Exception) {
        }
    }

    override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
        if (event != null) {
            // Only key-down events are handled here; key-up events go straight to the base
            // handler.
            if (event.action == KeyEvent.ACTION_DOWN) {
                when (keyCode) {
                    KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DPAD_CENTER -> {
                        // Enter and center return dismissAndOpenTarget's result directly and skip
                        // the base handler.
                        return dismissAndOpenTarget() // 退出广告窗口
                    }

                    KeyEvent.KEYCODE_ESCAPE -> {
                        // Escape, like Back below, only notifies the listener and then falls
                        // through to super.onKey.
                        screenSaverDialogDismiss.onDismiss() // 退出广告窗口
                    }

                    KeyEvent.KEYCODE_BACK -> {
                        screenSaverDialogDismiss.onDismiss() // 退出广告窗口
                    }
                }
            }
        }
        return super.onKey(dialog, keyCode, event)
    }
}
