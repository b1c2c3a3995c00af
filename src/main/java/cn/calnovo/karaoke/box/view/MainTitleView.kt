/*
 * Builds a home-screen title bar. It inflates a layout, binds its child views, then shows or hides
 * entries according to device platform code, channel, build type and app settings. Callers attach
 * one focus listener and one click listener across the header buttons. They then push data in
 * through setUserInfo, setSongNumber, updateFlag and updateLicenseLogo. User data drives the VIP
 * block: a label on the left and a ViewFlipper on the right holding one marquee TextView per line.
 * Flipping starts or stops with the line count and the view's visibility, and the left block's
 * background changes with whether the flipper is shown.
 */
package cn.calnovo.karaoke.box.view

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.annotation.IdRes
import cn.calnovo.karaoke.box.base.AppSettings
import cn.calnovo.karaoke.box.model.event.EventLittleFlag
import cn.calnovo.karaoke.box.model.net.UserBean
import cn.calnovo.karaoke.box.open.R
import cn.calnovo.karaoke.box.utils.APPUtils
import cn.calnovo.karaoke.box.utils.CollectionUtils
import cn.calnovo.karaoke.box.utils.DeviceInfo
import cn.calnovo.karaoke.box.utils.TimeUtils
import cn.calnovo.karaoke.box.utils.TouchDelegateUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.calnovo.sdk.util.StringUtils
import com.calnovo.sdk.util.glide.GlideOptions
import me.jessyan.autosize.utils.AutoSizeUtils

open class MainTitleView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet?,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    lateinit var ivFlag: ImageView
    lateinit var licenseLogo: ImageView
    lateinit var vipLayLeft: LinearLayout
    lateinit var phoneChoose: CubeFocusLinearLayout
    lateinit var vipText: TextView
    lateinit var vipLayRight: ViewFlipper
    lateinit var songChoose: CubeFocusLinearLayout
    lateinit var songChooseNum: TextView
    lateinit var mine: CubeFocusLinearLayout
    lateinit var mineIcon: ImageView
    lateinit var set:CubeFocusLinearLayout
    lateinit var testTip:TextView
    lateinit var vipLay: CubeFocusLinearLayout
    lateinit var searchBtn:CubeFocusLinearLayout
    /**
     * Kept so the wrapper listener that initState installs on vipLay can forward focus events,
     * since setFocusChangeListener does not attach the caller's listener to vipLay directly.
     */
    private var focusListener: OnFocusChangeListener? = null
    private var clickListener: OnClickListener? = null
    /**
     * Given in AutoSize mm units and converted to pixels when each scroll TextView is created, so
     * changing it affects only views built afterwards.
     */
    var textsize = 20f

    init {
        // With this view as root, inflate attaches the layout and returns the root itself.
        // bindViews must run before initState because initState reads the lateinit fields.
        inflate(context, R.layout.titleview_karaok_hometitle, this).run {
            bindViews(this)
            initState()
        }
    }

    /**
     * Clears the flipper first so repeated setUserInfo calls replace lines instead of appending
     * them. One TextView is added per string, in list order.
     */
    private fun addScrollTexts(vipTexts: ArrayList<String>, vipLayRight: ViewFlipper?) {
        //清除vipLayRight中所有子view
        vipLayRight?.removeAllViews()
        vipTexts.forEach {
            vipLayRight?.addView(createScrollTextView(it))
        }
    }

    private fun createScrollTextView(text: String): TextView {
        val textView = TextView(context)
        val layoutParams =
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT)
        // Sharing the parent's state lets the color state list follow the flipper's focus or
        // press. Being non-focusable keeps D-pad focus on the header buttons.
        textView.isDuplicateParentStateEnabled = true
        textView.isFocusable = false
        textView.text = text
        // A marquee only runs when the view is selected or focused. Setting it selected, with a
        // repeat limit of -1, keeps long lines scrolling without focus.
        textView.isSelected = true
        textView.maxLines = 1
        textView.gravity = Gravity.CENTER_VERTICAL
        textView.ellipsize = TextUtils.TruncateAt.MARQUEE
        textView.marqueeRepeatLimit = -1
        textView.setHorizontallyScrolling(true)
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, AutoSizeUtils.mm2px(context, textsize).toFloat())
        textView.setTextColor(resources.getColorStateList(R.color.gate_pay_item))
        textView.layoutParams = layoutParams
        return textView
    }

    private fun setupFocusChain() {
        // Pointing each button's up-focus at itself keeps D-pad up from moving focus out of the
        // title bar.
        vipLay.nextFocusUpId = vipLay.id
        searchBtn.nextFocusUpId = searchBtn.id
        phoneChoose.nextFocusUpId = phoneChoose.id
        songChoose.nextFocusUpId = songChoose.id
        mine.nextFocusUpId = mine.id
        set.nextFocusUpId = set.id
    }

    private fun setHeaderScrollText(bulletscreens: ArrayList<String>) {
        //添加滚动字幕
        addScrollTexts(bulletscreens, vipLayRight)
        // Returns without touching flipping or flipper visibility if not every line ended up as a
        // child.
        if (vipLayRight.childCount < bulletscreens.size) {
            return
        }
        // A single line has nothing to rotate, so flipping is stopped and that line just marquees;
        // two or more lines are flipped through in turn.
        if (bulletscreens.size > 1) {
            vipLayRight.startFlipping()
        } else {
            vipLayRight.stopFlipping()
        }
        // Shows the flipper and switches the left block to its left-half background.
        updateVipScroll(true, vipLayRight, vipLayLeft)
    }

    /**
     * vipLay is not included here; its focus goes through the wrapper in initState, which forwards
     * to the stored listener.
     */
    fun setFocusChangeListener(focusChangeListener: OnFocusChangeListener) {
        focusListener = focusChangeListener
        phoneChoose.onFocusChangeListener = focusChangeListener
        set.onFocusChangeListener = focusChangeListener
        mine.onFocusChangeListener = focusChangeListener
        songChoose.onFocusChangeListener = focusChangeListener
        searchBtn.onFocusChangeListener = focusChangeListener

    }

    /**
     * The same listener is set on all six buttons, so the receiver must tell them apart by the
     * clicked view.
     */
    fun setItemOnClickListener(itemOnClickListener: OnClickListener) {
        clickListener = itemOnClickListener
        vipLay.setOnClickListener(itemOnClickListener)
        mine.setOnClickListener (itemOnClickListener);
        set.setOnClickListener (itemOnClickListener);
        phoneChoose.setOnClickListener(itemOnClickListener);
        songChoose.setOnClickListener (itemOnClickListener);
        searchBtn.setOnClickListener (itemOnClickListener);

    }

    /**
     * Event type 0 shows the icon from iconResId; any other type hides the flag.
     */
    fun updateFlag(event: EventLittleFlag) {
        if (event.mEventType == 0) {
            ivFlag.setImageResource(event.iconResId)
            ivFlag.visibility = View.VISIBLE
        } else {
            ivFlag.visibility = View.GONE
        }
    }

    open fun hideVipScroll() {
        updateVipScroll(false, vipLayRight, vipLayLeft)
    }

    /**
     * Each id must exist in the inflated layout. Otherwise the null result is assigned to a
     * non-null lateinit field, which fails with a null-pointer exception during construction.
     */
    open fun bindViews(layout: View) {
        ivFlag = layout.findViewById(R.id.fragment_maintitle_flag)
        licenseLogo = layout.findViewById(R.id.fragment_maintitle_licenselogo)
        vipLayLeft = layout.findViewById(R.id.fragment_maintitle_viplay)
        phoneChoose = layout.findViewById(R.id.fragment_maintitle_phone)
        vipText = layout.findViewById(R.id.fragment_maintitle_viptext)
        vipLayRight = layout.findViewById(R.id.vf)
        songChoose = layout.findViewById(R.id.fragment_maintitle_songchoose)
        songChooseNum = layout.findViewById(R.id.fragment_maintitle_songchoosenum)
        mine = layout.findViewById(R.id.fragment_maintitle_minelay)
        mineIcon = layout.findViewById(R.id.fragment_maintitle_mineicon)
        set = layout.findViewById(R.id.fragment_maintitle_setlay)
        testTip = layout.findViewById(R.id.fragment_maintitle_testtip)
        vipLay = layout.findViewById(R.id.headerVIPLayout)
        searchBtn = layout.findViewById(R.id.fragment_maintitle_search)

    }

    /**
     * "mine" is hidden for platform codes 1, 4, 15 and 18 and for one specific channel. The test
     * tip shows only for disabled builds, and the phone entry shows unless the QR code is hidden
     * in settings.
     */
    open fun initState(){
        setupFocusChain()
        var deviceInfo = DeviceInfo.getInstance()
        when(deviceInfo.platformCode){
            1,
            4,
            15, 18->{
                mine.visibility = View.GONE
            }
        }
        if(DeviceInfo.getInstance().channel=="online_wlds_hebeiyd"){
            mine.visibility = View.GONE
        }
        if (APPUtils.isDisabledBuild()) {
            testTip.visibility = View.VISIBLE
        } else {
            testTip.visibility = View.GONE
        }

        // Forwards to the caller's listener first, then recolors the scroll lines to match
        // vipLay's focus.
        vipLay.onFocusChangeListener = object : OnFocusChangeListener {
            override fun onFocusChange(v: View, hasFocus: Boolean) {
                focusListener?.onFocusChange(v, hasFocus)
                setScrollTextColor(hasFocus, vipLayRight!!)
            }
        }
        TouchDelegateUtils.expandTouchArea(
            (set.getParent() as View), -1, 0, 0, 0, set,
            mine,
            vipLay,
            phoneChoose,
            searchBtn
        )
        if (!AppSettings.getInstance().isQrHidden()) {
            phoneChoose.visibility = View.VISIBLE
        } else {
            phoneChoose.visibility = View.GONE
        }
    }

    /**
     * The logo shows only when the layout lacks an img_cibn view and defaultIndex is not -1.
     * defaultIndex is then used directly as a drawable resource id; otherwise the logo is hidden.
     */
    fun updateLicenseLogo() {
        if (findViewById<View?>(R.id.img_cibn) == null) {
            val mainPageDelegate = AppSettings.getInstance()
            if (mainPageDelegate.defaultIndex != -1) {
                licenseLogo.visibility = View.VISIBLE
                licenseLogo.setImageResource(AppSettings.getInstance().defaultIndex)
                return
            }
        }
        licenseLogo.visibility = View.GONE
    }

    /**
     * Focus picks pay_gate_focus and anything else picks pay_gate_normal, applied to every child
     * that is a TextView; other child types are skipped.
     */
    open fun setScrollTextColor(isSelected: Boolean, vf: ViewFlipper) {
        var colorId: Int
        var index = 0
        val len = vf.childCount
        while (index < len) {
            val child = vf.getChildAt(index) as? TextView
            if (isSelected) {
                colorId = R.color.pay_gate_focus
            } else {
                colorId = R.color.pay_gate_normal
            }
            if (child != null) {
                child.setTextColor(resources.getColor(colorId))
            }
            index++
        }
    }

    /**
     * Hiding also stops flipping so a hidden flipper does not keep animating. The left block gets
     * the full-width background so it fills the freed space.
     */
    open fun updateVipScroll(isShow: Boolean, vf: ViewFlipper, leftV: View) {
        var bgId: Int
        if (isShow) {
            bgId = R.drawable.pay_gate_left_new
            vf.visibility = View.VISIBLE
        } else {
            vf.stopFlipping()
            vf.visibility = View.GONE
            bgId = R.drawable.pay_gate_all_new
        }
        leftV.setBackgroundResource(bgId)
    }

    /**
     * visibility belongs to changedView, which may be an ancestor. Flipping is resumed only with
     * more than one line, matching the rule in setHeaderScrollText.
     */
    protected override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        // may be called from the super constructor before the views are bound
        if (::vipLayRight.isInitialized && vipLayRight.childCount > 1) {
            if (visibility == View.VISIBLE) {
                vipLayRight.startFlipping()
            } else {
                vipLayRight.stopFlipping()
            }
        }
    }

    /**
     * All six buttons share one down-focus target, so D-pad down from any of them lands on the
     * same view.
     */
    fun setFocusDownId(@IdRes id: Int) {
        set.nextFocusDownId = id
        songChoose.nextFocusDownId = id
        mine.nextFocusDownId = id
        vipLay.nextFocusDownId = id
        phoneChoose.nextFocusDownId = id
        searchBtn.nextFocusDownId = id
    }

    fun setSongNumber(number: Int) {
        // For example, 0 or a negative number hides the badge, 5 shows "5" and 150 shows "99+".
        // The text is set even while the badge is hidden.
        songChooseNum.visibility = if (number <= 0) View.GONE else View.VISIBLE
        var numberStr = number.toString();
        if (number > 99) {
            numberStr = "99+"
        }
        songChooseNum.text = numberStr
    }
    /**
     * Loads the avatar as a circle with a placeholder. For a VIP (vipStatus 1), lines start from
     * the server scroll text. Platforms 1, 2, 4, 15, 18, and 7 on the special channel, label with
     * productName or a default. Other platforms append an expiry line formatted yyyy/MM/dd and use
     * the default label. Non-VIP users get a fixed label and only the server lines.
     */
    fun setUserInfo(user: UserBean){
        val options = GlideOptions.getInstance().createRequestOptions().placeholder(R.drawable.selecter_titleicon_user).transform(
            CircleCrop())
        Glide.with(this@MainTitleView).load(user.headerImg)
            .apply(options)
            .into(mineIcon)
        if (user.vipStatus == 1) {
            //添加滚动文字
            val headerScrollText = ArrayList<String>()
            if (!CollectionUtils.isEmpty(user.scrollText)) {
                headerScrollText.addAll(user.scrollText)
            }
            when (DeviceInfo.getInstance().platformCode) {
                1,
                2,
                4,
                15,18-> {
                    if (StringUtils.isEmpty(user.productName)) {
                        vipText.setText(R.string.paylist_vip_status)
                    } else {
                        vipText.setText(user?.productName)
                    }
                }
                7->{
                    if(DeviceInfo.getInstance().channel=="online_wlds_hebeiyd"){
                        if (StringUtils.isEmpty(user.productName)) {
                            vipText.setText(R.string.paylist_vip_status)
                        } else {
                            vipText.setText(user?.productName)
                        }
                    }else{
                        // Appended after any server lines, so the expiry date comes last in the
                        // rotation.
                        headerScrollText.add(
                            context.getString(R.string.fragment_mine_vipleft_nor,
                                TimeUtils.getInstance().formatTime(user.expireTime, "yyyy/MM/dd")
                            )
                        )
                        vipText.setText(R.string.paylist_vip_status)
                    }
                }
                else -> {
                    headerScrollText.add(
                        context.getString(R.string.fragment_mine_vipleft_nor,
                            TimeUtils.getInstance().formatTime(user.expireTime, "yyyy/MM/dd")
                        )
                    )
                    vipText.setText(R.string.paylist_vip_status)
                }
            }

            // Returning here skips the hideVipScroll call at the end.
            if (!headerScrollText.isEmpty()) {
                setHeaderScrollText(headerScrollText)
                return
            }
        } else {
            vipText.setText(R.string.fragment_maintitle_viptext)
            if (!CollectionUtils.isEmpty(user.scrollText)) {
                setHeaderScrollText(ArrayList(user.scrollText))
                return
            }
        }
        // Reached whenever no scroll lines were collected, leaving only the left label with its
        // full background.
        hideVipScroll()
    }

}
