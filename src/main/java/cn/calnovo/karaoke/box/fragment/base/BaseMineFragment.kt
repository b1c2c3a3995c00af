/*
 * Builds the account screen of the box, which shows either the logged-in user's profile and VIP
 * status or a login QR code, and sends tile clicks on to other screens. On view creation it wires
 * focus and click listeners, renders from the user cached in UserInfoManager, then asks
 * MainService to fetch user info; EventUserInfo events of type 19 or 20 re-render it. When nobody
 * is logged in on a non-simulated device, it fetches a login QR code, stores its uuid and polls
 * verifyPayment every three seconds until the server answers 1, then requests user info again. The
 * uuid and pollDisposable fields carry state from the QR request into the polling.
 */
package cn.calnovo.karaoke.box.fragment.base

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.orhanobut.logger.Logger

import cn.calnovo.karaoke.box.api.BoxApi
import cn.calnovo.karaoke.box.api.callback.ErrorReportingCallBack
import cn.calnovo.karaoke.box.base.AppSettings
import cn.calnovo.karaoke.box.consts.Preference
import cn.calnovo.karaoke.box.databinding.FragmentMineBinding
import cn.calnovo.karaoke.box.dialog.ToastHelper
import cn.calnovo.karaoke.box.fragment.CampaignFragment
import cn.calnovo.karaoke.box.fragment.CardRechargeFragment
import cn.calnovo.karaoke.box.fragment.FeedBackFragment
import cn.calnovo.karaoke.box.fragment.LoginFragment
import cn.calnovo.karaoke.box.fragment.MessagesFragment
import cn.calnovo.karaoke.box.fragment.MyPrizeFragment
import cn.calnovo.karaoke.box.fragment.MyRecordsFragment
import cn.calnovo.karaoke.box.fragment.PaymentFragment
import cn.calnovo.karaoke.box.fragment.PurchaseRecordFragment
import cn.calnovo.karaoke.box.model.event.EventFullPlayerQrHide
import cn.calnovo.karaoke.box.model.event.EventUserInfo
import cn.calnovo.karaoke.box.model.net.QrcodeBean
import cn.calnovo.karaoke.box.model.net.UserBean
import cn.calnovo.karaoke.box.open.R
import cn.calnovo.karaoke.box.service.MainService
import cn.calnovo.karaoke.box.storage.PreferenceStore
import cn.calnovo.karaoke.box.utils.AmbienceManager
import cn.calnovo.karaoke.box.utils.DeviceInfo
import cn.calnovo.karaoke.box.utils.QrCodeEncoder
import cn.calnovo.karaoke.box.utils.TimeUtils
import cn.calnovo.karaoke.box.utils.UserInfoManager
import cn.calnovo.karaoke.box.utils.kotlin.BootConfigUtil
import cn.calnovo.karaoke.box.view.CubeBombView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.google.zxing.BarcodeFormat
import com.calnovo.sdk.util.NetworkUtil
import com.calnovo.sdk.util.StringUtils
import com.calnovo.sdk.util.glide.GlideOptions
import com.zhouyou.http.EasyHttp
import com.zhouyou.http.exception.ApiException
import com.zhouyou.http.subsciber.BaseSubscriber

import io.reactivex.Observable
import io.reactivex.disposables.Disposable

import java.util.concurrent.TimeUnit

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Open base for the account screen: subclasses may override openCardRecharge, showQrCode,
 * updateUserView and refreshUserInfo. It is the click listener for every tile and also receives
 * their focus changes.
 */
open class BaseMineFragment : BaseFragment<FragmentMineBinding>(),View.OnClickListener {

    /**
     * Subscription of the current login poll, readable from outside but set only here;
     * startLoginPolling cancels it before replacing it, so this method never leaves two polls
     * running.
     */
    var pollDisposable : Disposable? = null
        private set
    /**
     * Login session id from the last QR code response, sent with every poll; it stays null until a
     * QR code has been received.
     */
    private var uuid: String? = null

    override fun inflateBinding(inflater: LayoutInflater, container: ViewGroup?): FragmentMineBinding =
        FragmentMineBinding.inflate(inflater, container, false)

    /**
     * Offers the VIP tile as the content view only outside touch mode; in touch mode it returns
     * null.
     */
    override fun getContentView(): View? {
        return if (viewBinding.fragmentMineViplay.isInTouchMode) null else viewBinding.fragmentMineViplay
    }

    override fun isEventBusEnabled(): Boolean = true

    /**
     * Order matters: listeners are wired first, then cached data is drawn so the screen is filled
     * at once, and only then is fresh data requested from the service.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewBinding.fragmentMineLoginlay.onFocusChangeListener = this
        viewBinding.fragmentMineViplay.onFocusChangeListener = this
        viewBinding.fragmentMineFeedback.onFocusChangeListener = this
        viewBinding.fragmentMineRecoder.onFocusChangeListener = this
        viewBinding.fragmentMineMessage.onFocusChangeListener = this
        viewBinding.fragmentMineCardlay.onFocusChangeListener = this
        viewBinding.fragmentMinePrize.onFocusChangeListener = this
        viewBinding.fragmentMinePurchase.onFocusChangeListener = this
        viewBinding.fragmentMineHelp.onFocusChangeListener = this

        setClickListeners()
        refreshUserInfo()
        requestUserInfo()
    }

    /**
     * Scrolls so the focused tile's centre sits in the middle of the scroll view; e.g. left 800,
     * width 200, viewport 1000 gives 800 + 100 - 500 = 400, so the visible range 400..1400 is
     * centred on 900.
     */
    override fun onFocusChange(v: View, hasFocus: Boolean) {
        super.onFocusChange(v, hasFocus)
        if (hasFocus && v is CubeBombView) {
            viewBinding.fragmentMineScrolllay.smoothScrollTo(v.getLeft() + v.width / 2 - viewBinding.fragmentMineScrolllay.width / 2, 0)
        }
    }

    private fun setClickListeners() {
        viewBinding.fragmentMineMessage.setOnClickListener(this)
        viewBinding.fragmentMineLoginlay.setOnClickListener(this)
        viewBinding.fragmentMineViplay.setOnClickListener(this)
        viewBinding.fragmentMineRecoder.setOnClickListener(this)
        viewBinding.fragmentMineFeedback.setOnClickListener(this)
        viewBinding.fragmentMineCardlay.setOnClickListener(this)
        viewBinding.fragmentMinePurchase.setOnClickListener(this)
        viewBinding.fragmentMineHelp.setOnClickListener(this)
        viewBinding.fragmentMinePrize.setOnClickListener(this)
    }

    private fun startLoginPolling() {
        // Cancelling first keeps repeated QR requests from stacking several polls.
        EasyHttp.cancelSubscription(pollDisposable)
        // An initial delay of 0 makes the first check run at once, then every 3 seconds.
        pollDisposable = Observable.interval(0, 3, TimeUnit.SECONDS)
            .flatMap { BoxApi.getInstance().verifyPayment("login",uuid).onErrorResumeNext(Observable.empty()) }
            .compose(bindToLifecycle())
            .subscribeWith(object : BaseSubscriber<Any>() {
                // Stream errors are ignored here; per-request errors were already swallowed above.
                override fun onError(e: ApiException) {
                }

                override fun onNext(t: Any) {
                    super.onNext(t)
                    try {
                        // The response is read as an integer through its string form; a
                        // non-numeric reply throws, is logged, and polling goes on. Any value
                        // other than 1 also keeps polling.
                        val code = t.toString().toInt()
                        if (code == 1) { //成功
                            EasyHttp.cancelSubscription(pollDisposable)
                            requestUserInfo()
                        }
                    } catch (e: Exception) {
                        Logger.d(e.toString())
                    }
                }
            })
    }

    /**
     * Picks the VIP texts and button label. With no user, the info line is hidden and the button
     * shows the register text. With free activation, the info line shows the free tip and the
     * button the free-get text. Otherwise registerTime and vipStatus decide: 0 is expired, 1 is
     * active, and other values hide the info line.
     */
    private fun updateVipInfo(userBean: UserBean?) {
        var dayCount: String
        // False when userBean is null, so the null path never reaches the free-activation branch.
        val isSplashFree = userBean?.isFreeActivation == 1
        if (userBean != null) { //有登录
            // Both views are shown first because the branches below only hide them.
            viewBinding.fragmentKaraokemineUservipmeal.visibility = View.VISIBLE
            viewBinding.fragmentKaraokemineVipinfo.visibility = View.VISIBLE
            if (isSplashFree) {
                if (userBean.vipStatus == 1) {
                    // On platforms 1, 2 and 4 the product name is shown instead of remaining time;
                    // e.g. on platform 3 with 20 days left the expiry date is shown as yyyy/MM/dd,
                    // and with 10 days left the count "10" is shown.
                    when (DeviceInfo.getInstance().platformCode) {
                        1, 2, 4 -> viewBinding.fragmentKaraokemineUservipmeal.text = userBean.productName
                        else -> if (userBean.daysOfVipExpired > 15) {
                            viewBinding.fragmentKaraokemineUservipmeal.text = getString(R.string.fragment_mine_vipleft_nor, TimeUtils.getInstance().formatTime(userBean.expireTime, "yyyy/MM/dd"))
                        } else {
                            viewBinding.fragmentKaraokemineUservipmeal.text = getString(R.string.fragment_mine_vipleft, userBean.daysOfVipExpired.toString())
                        }
                    }
                }
                viewBinding.fragmentKaraokemineVipinfo.setText(R.string.fragment_mine_vip_free_tip)
                viewBinding.fragmentKaraokemineVippay.setText(R.string.fragment_mine_vip_free_get)
            } else {
                // A registerTime of 0 or less is shown like a logged-out user: no info line,
                // register button.
                if (userBean.registerTime > 0) {
                    when (userBean.vipStatus) {
                        0 -> {
                            viewBinding.fragmentKaraokemineUservipmeal.visibility = View.GONE
                            viewBinding.fragmentKaraokemineVipinfo.setText(R.string.fragment_mine_vippasstime)
                            dayCount = getString(R.string.fragment_mine_viprigst)
                            viewBinding.fragmentKaraokemineVippay.setText(dayCount)
                        }

                        // The button defaults to the pay-again text and switches to the continue
                        // text only when 15 or fewer days remain on platforms other than 1, 2 and
                        // 4.
                        1 -> {
                            viewBinding.fragmentKaraokemineUservipmeal.visibility = View.GONE
                            dayCount = getString(R.string.fragment_mine_vip_pay_again)
                            when (DeviceInfo.getInstance().platformCode) {
                                1, 2, 4 -> viewBinding.fragmentKaraokemineVipinfo.text = userBean.productName
                                else -> if (userBean.daysOfVipExpired > 15) viewBinding.fragmentKaraokemineVipinfo.text = getString(R.string.fragment_mine_vipleft_nor, TimeUtils.getInstance().formatTime(userBean.expireTime, "yyyy/MM/dd")) else {
                                    dayCount = getString(R.string.fragment_mine_vipcontinue)
                                    viewBinding.fragmentKaraokemineVipinfo.text = getString(R.string.fragment_mine_vipleft, userBean.daysOfVipExpired.toString())
                                }
                            }
                            viewBinding.fragmentKaraokemineVippay.setText(dayCount)
                        }

                        else -> {
                            viewBinding.fragmentKaraokemineVipinfo.visibility = View.GONE
                            dayCount = getString(R.string.fragment_mine_viprigst)
                            viewBinding.fragmentKaraokemineVippay.setText(dayCount)
                        }
                    }
                } else {
                    viewBinding.fragmentKaraokemineVipinfo.visibility = View.GONE
                    dayCount = getString(R.string.fragment_mine_viprigst)
                    viewBinding.fragmentKaraokemineVippay.setText(dayCount)
                }
            }
        } else {
            viewBinding.fragmentKaraokemineVipinfo.visibility = View.GONE
            dayCount = getString(R.string.fragment_mine_viprigst)
            viewBinding.fragmentKaraokemineVippay.setText(dayCount)
        }
    }

    /**
     * 打开充值页面
     */
    protected open fun openCardRecharge() {
        // This login gate applies only while the login check is enabled; otherwise navigation goes
        // ahead for anyone.
        if (AppSettings.getInstance().isLoginCheckEnabled() && !UserInfoManager.getInstance().isLoggedIn()) {
            ToastHelper.getInstance().showBottomText(baseActivity, R.string.dialog_wechat_login_notice)
            return
        }

        startActivity2(CardRechargeFragment::class.java)
    }

    /**
     * 打开消息中心
     */
    protected fun openMessages() {
        if (AppSettings.getInstance().isLoginCheckEnabled() && !UserInfoManager.getInstance().isLoggedIn()) {
            ToastHelper.getInstance().showBottomText(baseActivity, R.string.dialog_wechat_login_notice)
            return
        }

        startActivity2(MessagesFragment::class.java)
    }

    /**
     * 打开我的奖品
     */
    protected fun openMyPrize() {
        if (AppSettings.getInstance().isLoginCheckEnabled() && !UserInfoManager.getInstance().isLoggedIn()) {
            ToastHelper.getInstance().showBottomText(baseActivity, R.string.dialog_wechat_login_notice)
            return
        }

        startActivity2(MyPrizeFragment::class.java)
    }

    /**
     * 打开我的记录
     */
    protected fun openMyRecords() {
        if (AppSettings.getInstance().isLoginCheckEnabled() && !UserInfoManager.getInstance().isLoggedIn()) {
            ToastHelper.getInstance().showBottomText(baseActivity, R.string.dialog_wechat_login_notice)
            return
        }

        startActivity2(MyRecordsFragment::class.java)
    }

    /**
     * 打开我的购买记录
     */
    protected fun openPurchaseRecords() {
        // Unlike its neighbours, this screen opens without any login check.
        startActivity2(PurchaseRecordFragment::class.java)
    }

    /**
     * 打开帮助
     */
    protected fun openHelp() {
        // Help opens in CampaignFragment with an empty first argument and the "userHelp" key.
        val args = CampaignFragment.createBrowserBundle("", "userHelp")

        startActivityWithExtras(CampaignFragment::class.java, args)
    }

    /**
     * Switches to the QR layout and encodes the string as a square bitmap sized from a dimension
     * resource, which Glide then loads into the image view.
     */
    open fun showQrCode(qrCodeString: String) {
        viewBinding.fragmentKaraokmineQrloginlay.visibility = View.VISIBLE
        viewBinding.fragmentKaraokmineUserlay.visibility = View.GONE

        val qrCodeSize = requireContext().resources.getDimensionPixelSize(R.dimen.fragment_mineqrcode_size)
        val qrcodes = QrCodeEncoder.getInstance()
            .encodeQrCode(qrCodeString, BarcodeFormat.QR_CODE, null, qrCodeSize, qrCodeSize, null)
        Glide.with(this).load(qrcodes).into(viewBinding.fragmentKaraokmineQrcode)
    }

    open fun updateUserView(userBean: UserBean?) {
        // There are three outcomes: a user with a non-empty uuid gets the profile; a simulated
        // device gets a placeholder profile with login prompts and no QR code; anything else
        // fetches a QR code. On the simulated path, a user without a uuid keeps whatever avatar
        // was already shown.
        if (userBean != null && StringUtils.isNotEmpty(userBean.uuid)) {
            viewBinding.fragmentKaraokmineUserlay.visibility = View.VISIBLE
            viewBinding.fragmentKaraokmineQrloginlay.visibility = View.GONE
            viewBinding.fragmentKaraokemineUsername.text = userBean.nickName
            viewBinding.fragmentKaraokemineLogintext.setText(R.string.fragment_mine_loginout)
            Glide.with(this).load(userBean.headerImg).apply(GlideOptions.getInstance().createRequestOptions().placeholder(R.drawable.mine_userphoto)
                .transform(CircleCrop())).into(viewBinding.fragmentKaraokemineUserphoto)
        } else if (DeviceInfo.getInstance().isSimulated) {
            viewBinding.fragmentKaraokmineQrloginlay.visibility = View.GONE

            if (userBean == null) {
                Glide.with(this).load(R.drawable.mine_userphoto).into(viewBinding.fragmentKaraokemineUserphoto)
            }

            viewBinding.fragmentKaraokmineUserlay.visibility = View.VISIBLE
            viewBinding.fragmentKaraokemineLogintext.setText(R.string.fragment_mine_loginnow)
            viewBinding.fragmentKaraokemineUsername.setText(R.string.fragment_mine_loginwait)
        } else {
            // The request is asynchronous, so the QR layout below is shown before the image
            // arrives.
            requestLoginQrCode()

            viewBinding.fragmentKaraokmineQrloginlay.visibility = View.VISIBLE
            viewBinding.fragmentKaraokmineUserlay.visibility = View.GONE
            viewBinding.fragmentKaraokemineLogintext.setText(R.string.fragment_mine_loginnow)
        }

        //是否是微信出厂用户
        if (userBean != null && userBean.isWxUserFactory) {
            viewBinding.fctIcon.visibility = View.VISIBLE
        } else {
            viewBinding.fctIcon.visibility = View.GONE
        }
    }

    /**
     * MAIN_ORDERED queues delivery on the main thread, so the refresh can touch views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun eventUserInfo(event: EventUserInfo) {
        when (event.mEventType) {
            // All other event types are ignored.
            19, 20 -> refreshUserInfo()
        }
    }

    protected open fun refreshUserInfo() {
        // The VIP info gets the cached user even when logged out, while the user view gets null
        // unless logged in.
        val user = UserInfoManager.getInstance().user
        updateVipInfo(user)
        updateUserView(if (UserInfoManager.getInstance().isLoggedIn()) user else null)
    }

    fun requestLoginQrCode() {
        // Simulated devices log in through LoginFragment, so no QR code is requested for them.
        if (DeviceInfo.getInstance().isSimulated) return
        // The request is added to disposables so that it is tracked along with the fragment's
        // other requests.
        disposables.add(BoxApi.getInstance().getLoginQrcode(object : ErrorReportingCallBack<QrcodeBean>() {
            override fun onSuccess(qrcodeBean: QrcodeBean) {
                // The uuid must be stored before polling starts, because every poll sends it.
                uuid = qrcodeBean.uuid
                showQrCode(qrcodeBean.qrcode)
                //开始轮训
                startLoginPolling()
            }

            /**
             * 网络请求失败
             */
            override fun onError(e: ApiException) {
                super.onError(e)
                // On failure no polling starts, and onPageReady is called.
                onPageReady()
            }
        }))
    }

    /**
     * Fire-and-forget: it starts MainService with the ACTION_GETUSER action, and nothing is
     * returned here.
     */
    fun requestUserInfo() {
        val intent = Intent(context, MainService::class.java)
        intent.action = "ACTION_GETUSER"
        requireContext().startService(intent)
    }

    /**
     * Each branch yields a target screen class or null; branches that navigate or act on their own
     * return null, so only a non-null class is opened below.
     */
    override fun onClick(v: View) {
        val clazz: Class<*>? = when (v.id) {
            R.id.fragment_mine_loginlay -> {
                when {
                    // Without a network connection the click only calls onPageReady.
                    !NetworkUtil.isNetworkAvailable(context) -> {
                        onPageReady()
                        null
                    }

                    // A logged-in user's click logs out; a logged-out click on a non-simulated
                    // device does nothing, since the QR code is already on screen.
                    UserInfoManager.getInstance().isLoggedIn()-> {
                        logout()
                        null
                    }

                    DeviceInfo.getInstance().isSimulated -> LoginFragment::class.java
                    else -> null
                }
            }

            R.id.fragment_mine_viplay -> {
                when {
                    !NetworkUtil.isNetworkAvailable(context) -> {
                        onPageReady()
                        null
                    }

                    else -> {
                        // Payment is blocked only when the login check is enabled, the user is
                        // logged out and the boot config requires login to pay.
                        val needLogin2Pay = BootConfigUtil.instance.getBootConfig(baseActivity).needLogin2Pay
                        if (AppSettings.getInstance().isLoginCheckEnabled()
                                && !UserInfoManager.getInstance().isLoggedIn()
                                && needLogin2Pay) {

                            ToastHelper.getInstance().showBottomText(baseActivity, R.string.dialog_wechat_login_notice)
                            null
                        } else PaymentFragment::class.java
                    }
                }
            }

            R.id.fragment_mine_cardlay -> {
                openCardRecharge()
                null
            }

            R.id.fragment_mine_message -> {
                openMessages()
                null
            }

            R.id.fragment_mine_prize -> {
                openMyPrize()
                null
            }

            R.id.fragment_mine_recoder -> {
                openMyRecords()
                null
            }

            R.id.fragment_mine_purchase -> {
                openPurchaseRecords()
                null
            }

            // Feedback opens with no network or login check.
            R.id.fragment_mine_feedback -> FeedBackFragment::class.java
            R.id.fragment_mine_help -> {
                openHelp()
                null
            }
            else -> null
        }

        if (clazz != null) {
            startActivity2(clazz)
        }
    }

    /**
     * The hide-QR preferences are reset and the show event is posted before the server call, so
     * these happen even if logout fails.
     */
    fun logout() {
        PreferenceStore.getInstance().putString(Preference.HIDE_FULL_PLAYER_QR, "0")
        PreferenceStore.getInstance().putString(Preference.HIDE_FULL_PLAYER_QR_DATE, "0")
        EventBus.getDefault().post(EventFullPlayerQrHide(EventFullPlayerQrHide.QR_SHOW))

        disposables.add(BoxApi.getInstance().logout(object : ErrorReportingCallBack<String>() {
            override fun onSuccess(string: String) {
                AmbienceManager.stopAmbience()
                // Local user state is cleared only after the server confirms; updateUserView(null)
                // then requests a new login QR code on non-simulated devices.
                UserInfoManager.getInstance().logout()
                updateUserView(null)

                //请求用户信息
                requestUserInfo()
                baseActivity.showToast(getString(R.string.fragment_mine_loginoutsucced))
            }

            override fun onError(e: ApiException) {
                super.onError(e)
                onPageReady()
            }
        }))
    }

}
