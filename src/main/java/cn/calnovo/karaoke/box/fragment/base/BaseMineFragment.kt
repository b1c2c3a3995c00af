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
import cn.calnovo.karaoke.box.utils.DeviceInfoUtil
import cn.calnovo.karaoke.box.utils.QrCodeEncoder
import cn.calnovo.karaoke.box.utils.TimeUtils
import cn.calnovo.karaoke.box.utils.UserInfoUtil
import cn.calnovo.karaoke.box.utils.kotlin.BootConfigUtil
import cn.calnovo.karaoke.box.view.CubeBombView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.google.zxing.BarcodeFormat
import com.calnovo.sdk.util.NetworkUtil
import com.calnovo.sdk.util.StringUtils
import com.calnovo.sdk.util.glide.ImageOptions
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
 * Base for the "mine" page. It shows login state, VIP status and entry tiles, and acts as the
 * click and focus listener for all tiles.
 */
open class BaseMineFragment : BaseFragment<FragmentMineBinding>(),View.OnClickListener {

    /**
     * Holds the current login poll; only one is kept, and it is replaced on each restart.
     */
    var pollDisposable : Disposable? = null
        private set
    private var uuid: String? = null

    override fun inflateBinding(inflater: LayoutInflater, container: ViewGroup?): FragmentMineBinding =
        FragmentMineBinding.inflate(inflater, container, false)

    override fun getContentView(): View? {
        // In touch mode no content view is returned; otherwise the VIP tile is.
        return if (binding.fragmentMineViplay.isInTouchMode) null else binding.fragmentMineViplay
    }

    override fun isEventBusEnabled(): Boolean = true

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.fragmentMineLoginlay.onFocusChangeListener = this
        binding.fragmentMineViplay.onFocusChangeListener = this
        binding.fragmentMineFeedback.onFocusChangeListener = this
        binding.fragmentMineRecoder.onFocusChangeListener = this
        binding.fragmentMineMessage.onFocusChangeListener = this
        binding.fragmentMineCardlay.onFocusChangeListener = this
        binding.fragmentMinePrize.onFocusChangeListener = this
        binding.fragmentMinePurchase.onFocusChangeListener = this
        binding.fragmentMineHelp.onFocusChangeListener = this

        setClickListeners()
        refreshUserInfo()
        requestUserInfo()
    }

    override fun onFocusChange(v: View, hasFocus: Boolean) {
        super.onFocusChange(v, hasFocus)
        if (hasFocus && v is CubeBombView) {
            // Centres the focused tile in the scroll view, e.g. left 600, width 200, view width
            // 1280 gives 600 + 100 - 640 = 60. Tiles near the start give a negative target.
            binding.fragmentMineScrolllay.smoothScrollTo(v.getLeft() + v.width / 2 - binding.fragmentMineScrolllay.width / 2, 0)
        }
    }

    private fun setClickListeners() {
        binding.fragmentMineMessage.setOnClickListener(this)
        binding.fragmentMineLoginlay.setOnClickListener(this)
        binding.fragmentMineViplay.setOnClickListener(this)
        binding.fragmentMineRecoder.setOnClickListener(this)
        binding.fragmentMineFeedback.setOnClickListener(this)
        binding.fragmentMineCardlay.setOnClickListener(this)
        binding.fragmentMinePurchase.setOnClickListener(this)
        binding.fragmentMineHelp.setOnClickListener(this)
        binding.fragmentMinePrize.setOnClickListener(this)
    }

    private fun startLoginPolling() {
        // Cancel any earlier poll first so that a new QR code never leaves two pollers running.
        EasyHttp.cancelSubscription(pollDisposable)
        // The interval emits at once and then every 3 s, so the first check is immediate. flatMap
        // does not wait for the previous request, so slow responses can overlap. bindToLifecycle
        // ends polling with the fragment's lifecycle.
        pollDisposable = Observable.interval(0, 3, TimeUnit.SECONDS)
            .flatMap { BoxApi.getInstance().verifyPayment("login",uuid) }
            .compose(bindToLifecycle())
            .subscribeWith(object : BaseSubscriber<Any>() {
                override fun onError(e: ApiException) {
                }

                override fun onNext(t: Any) {
                    super.onNext(t)
                    try {
                        // The response is read as an integer from its string form. Non-numeric
                        // bodies throw, are logged below, and polling continues. Only code 1 means
                        // the scan succeeded.
                        val code = t.toString().toInt()
                        if (code == 1) { //成功
                            // Stop polling before fetching the user, so no further checks go out
                            // once login is confirmed.
                            EasyHttp.cancelSubscription(pollDisposable)
                            requestUserInfo()
                        }
                    } catch (e: Exception) {
                        Logger.d(e.toString())
                    }
                }
            })
    }

    private fun updateVipInfo(userBean: UserBean?) {
        var dayCount: String
        // False when userBean is null, so a logged-out user never takes the free-activation path.
        val isSplashFree = userBean?.isFreeActivation == 1
        if (userBean != null) { //有登录
            // Both views are re-shown on every call because several branches below hide them.
            binding.fragmentKaraokemineUservipmeal.visibility = View.VISIBLE
            binding.fragmentKaraokemineVipinfo.visibility = View.VISIBLE
            // With free activation, the meal text is only set when vipStatus is 1; otherwise it
            // keeps whatever it showed before.
            if (isSplashFree) {
                if (userBean.vipStatus == 1) {
                    // Platform codes 1, 2 and 4 show the product name. Others show the expiry date
                    // when more than 15 days remain, else the day count; 16 days shows a date, 15
                    // shows "15".
                    when (DeviceInfoUtil.getInstance().platformCode) {
                        1, 2, 4 -> binding.fragmentKaraokemineUservipmeal.text = userBean.productName
                        else -> if (userBean.daysOfVipExpired > 15) {
                            binding.fragmentKaraokemineUservipmeal.text = getString(R.string.fragment_mine_vipleft_nor, TimeUtils.getInstance().formatTime(userBean.expireTime, "yyyy/MM/dd"))
                        } else {
                            binding.fragmentKaraokemineUservipmeal.text = getString(R.string.fragment_mine_vipleft, userBean.daysOfVipExpired.toString())
                        }
                    }
                }
                binding.fragmentKaraokemineVipinfo.setText(R.string.fragment_mine_vip_free_tip)
                binding.fragmentKaraokemineVippay.setText(R.string.fragment_mine_vip_free_get)
            } else {
                // A registerTime of 0 or less is handled like an unregistered user: a register
                // button and no VIP info.
                if (userBean.registerTime > 0) {
                    when (userBean.vipStatus) {
                        0 -> {
                            binding.fragmentKaraokemineUservipmeal.visibility = View.GONE
                            binding.fragmentKaraokemineVipinfo.setText(R.string.fragment_mine_vippasstime)
                            dayCount = getString(R.string.fragment_mine_viprigst)
                            binding.fragmentKaraokemineVippay.setText(dayCount)
                        }

                        1 -> {
                            binding.fragmentKaraokemineUservipmeal.visibility = View.GONE
                            // Default button text; it is replaced by the continue text only when
                            // 15 or fewer days remain on non-1/2/4 platforms.
                            dayCount = getString(R.string.fragment_mine_vip_pay_again)
                            when (DeviceInfoUtil.getInstance().platformCode) {
                                1, 2, 4 -> binding.fragmentKaraokemineVipinfo.text = userBean.productName
                                else -> if (userBean.daysOfVipExpired > 15) binding.fragmentKaraokemineVipinfo.text = getString(R.string.fragment_mine_vipleft_nor, TimeUtils.getInstance().formatTime(userBean.expireTime, "yyyy/MM/dd")) else {
                                    dayCount = getString(R.string.fragment_mine_vipcontinue)
                                    binding.fragmentKaraokemineVipinfo.text = getString(R.string.fragment_mine_vipleft, userBean.daysOfVipExpired.toString())
                                }
                            }
                            binding.fragmentKaraokemineVippay.setText(dayCount)
                        }

                        else -> {
                            binding.fragmentKaraokemineVipinfo.visibility = View.GONE
                            dayCount = getString(R.string.fragment_mine_viprigst)
                            binding.fragmentKaraokemineVippay.setText(dayCount)
                        }
                    }
                } else {
                    binding.fragmentKaraokemineVipinfo.visibility = View.GONE
                    dayCount = getString(R.string.fragment_mine_viprigst)
                    binding.fragmentKaraokemineVippay.setText(dayCount)
                }
            }
        } else {
            binding.fragmentKaraokemineVipinfo.visibility = View.GONE
            dayCount = getString(R.string.fragment_mine_viprigst)
            binding.fragmentKaraokemineVippay.setText(dayCount)
        }
    }

    /**
     * 打开充值页面
     */
    protected open fun openCardRecharge() {
        // Blocked only when login is required and the user is logged out; otherwise the page opens
        // without a user.
        if (AppSettings.getInstance().isLoginRequired() && !UserInfoUtil.getInstance().isLoggedIn()) {
            ToastHelper.getInstance().showNotice(baseActivity, R.string.dialog_wechat_login_notice)
            return
        }

        startActivity2(CardRechargeFragment::class.java)
    }

    /**
     * 打开消息中心
     */
    protected fun openMessages() {
        if (AppSettings.getInstance().isLoginRequired() && !UserInfoUtil.getInstance().isLoggedIn()) {
            ToastHelper.getInstance().showNotice(baseActivity, R.string.dialog_wechat_login_notice)
            return
        }

        startActivity2(MessagesFragment::class.java)
    }

    /**
     * 打开我的奖品
     */
    protected fun openMyPrize() {
        if (AppSettings.getInstance().isLoginRequired() && !UserInfoUtil.getInstance().isLoggedIn()) {
            ToastHelper.getInstance().showNotice(baseActivity, R.string.dialog_wechat_login_notice)
            return
        }

        startActivity2(MyPrizeFragment::class.java)
    }

    /**
     * 打开我的记录
     */
    protected fun openMyRecords() {
        if (AppSettings.getInstance().isLoginRequired() && !UserInfoUtil.getInstance().isLoggedIn()) {
            ToastHelper.getInstance().showNotice(baseActivity, R.string.dialog_wechat_login_notice)
            return
        }

        startActivity2(MyRecordsFragment::class.java)
    }

    /**
     * 打开我的购买记录
     */
    protected fun openPurchaseRecords() {
        // Unlike the other entries, this page opens without a login check.
        startActivity2(PurchaseRecordFragment::class.java)
    }

    /**
     * 打开帮助
     */
    protected fun openHelp() {
        val args = CampaignFragment.createBrowserBundle("", "userHelp")

        startActivityWithExtras(CampaignFragment::class.java, args)
    }

    open fun showQrCode(qrCodeString: String) {
        binding.fragmentKaraokmineQrloginlay.visibility = View.VISIBLE
        binding.fragmentKaraokmineUserlay.visibility = View.GONE

        // The bitmap is square, with both sides taken from one dimension resource.
        val qrCodeSize = requireContext().resources.getDimensionPixelSize(R.dimen.fragment_mineqrcode_size)
        val qrcodes = QrCodeEncoder.getInstance()
            .encodeQrCode(qrCodeString, BarcodeFormat.QR_CODE, null, qrCodeSize, qrCodeSize, null)
        Glide.with(this).load(qrcodes).into(binding.fragmentKaraokmineQrcode)
    }

    open fun updateUserView(userBean: UserBean?) {
        // The logged-in layout needs a non-empty uuid; a user with a null or empty uuid falls
        // through to the QR or simulated path.
        if (userBean != null && StringUtils.isNotEmpty(userBean.uuid)) {
            binding.fragmentKaraokmineUserlay.visibility = View.VISIBLE
            binding.fragmentKaraokmineQrloginlay.visibility = View.GONE
            binding.fragmentKaraokemineUsername.text = userBean.nickName
            binding.fragmentKaraokemineLogintext.setText(R.string.fragment_mine_loginout)
            Glide.with(this).load(userBean.headerImg).apply(ImageOptions.getInstance().requestOptions().placeholder(R.drawable.mine_userphoto)
                .transform(CircleCrop())).into(binding.fragmentKaraokemineUserphoto)
        } else if (DeviceInfoUtil.getInstance().isSimulated) {
            // Simulated devices show a login prompt instead of a QR code. The placeholder photo is
            // loaded only when there is no user.
            binding.fragmentKaraokmineQrloginlay.visibility = View.GONE

            if (userBean == null) {
                Glide.with(this).load(R.drawable.mine_userphoto).into(binding.fragmentKaraokemineUserphoto)
            }

            binding.fragmentKaraokmineUserlay.visibility = View.VISIBLE
            binding.fragmentKaraokemineLogintext.setText(R.string.fragment_mine_loginnow)
            binding.fragmentKaraokemineUsername.setText(R.string.fragment_mine_loginwait)
        } else {
            // The request is sent before the layout switch; showQrCode sets the same visibilities
            // again on success.
            requestLoginQrCode()

            binding.fragmentKaraokmineQrloginlay.visibility = View.VISIBLE
            binding.fragmentKaraokmineUserlay.visibility = View.GONE
        }

        //是否是微信出厂用户
        if (userBean != null && userBean.isWxUserFactory) {
            binding.fctIcon.visibility = View.VISIBLE
        } else {
            binding.fctIcon.visibility = View.GONE
        }
    }

    /**
     * MAIN_ORDERED always queues delivery on the main thread, even when posted from the main
     * thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun eventUserInfo(event: EventUserInfo) {
        when (event.mEventType) {
            // Only event types 19 and 20 cause a refresh; other types are ignored.
            19, 20 -> refreshUserInfo()
        }
    }

    protected open fun refreshUserInfo() {
        val user = UserInfoUtil.getInstance().user
        // VIP info gets the stored user even when not logged in, while the user view gets null
        // unless logged in.
        updateVipInfo(user)
        updateUserView(if (UserInfoUtil.getInstance().isLoggedIn()) user else null)
    }

    fun requestLoginQrCode() {
        // Simulated devices log in through LoginFragment and never fetch a QR code.
        if (DeviceInfoUtil.getInstance().isSimulated) return
        compositeDisposable.add(BoxApi.getInstance().getLoginQrcode(object : ErrorReportingCallBack<QrcodeBean>() {
            override fun onSuccess(qrcodeBean: QrcodeBean) {
                // uuid must be stored before polling starts, because every poll request sends it.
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
                // On failure no QR code is shown and polling does not start.
                onPageReady()
            }
        }))
    }

    fun requestUserInfo() {
        // User data is requested through MainService with the ACTION_GETUSER action rather than
        // fetched here directly.
        val intent = Intent(context, MainService::class.java)
        intent.action = "ACTION_GETUSER"
        requireContext().startService(intent)
    }

    override fun onClick(v: View) {
        // Each branch either returns a page class to open below or handles the click itself and
        // returns null.
        val clazz: Class<*>? = when (v.id) {
            R.id.fragment_mine_loginlay -> {
                when {
                    !NetworkUtil.isNetworkAvailable(context) -> {
                        onPageReady()
                        null
                    }

                    UserInfoUtil.getInstance().isLoggedIn()-> {
                        logout()
                        null
                    }

                    // On non-simulated devices a logged-out click opens nothing, since the QR code
                    // is already in place.
                    DeviceInfoUtil.getInstance().isSimulated -> LoginFragment::class.java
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
                        // The payment page is blocked only when login is required, the user is
                        // logged out and the boot config asks for login before paying.
                        val needLogin2Pay = BootConfigUtil.instance.getBootConfig(baseActivity).needLogin2Pay
                        if (AppSettings.getInstance().isLoginRequired()
                                && !UserInfoUtil.getInstance().isLoggedIn()
                                && needLogin2Pay) {

                            ToastHelper.getInstance().showNotice(baseActivity, R.string.dialog_wechat_login_notice)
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

    fun logout() {
        // The full-player QR flags are reset and the show event is posted before the server call,
        // so this happens even if logout fails.
        PreferenceStore.getInstance().putString(Preference.HIDE_FULL_PLAYER_QR, "0")
        PreferenceStore.getInstance().putString(Preference.HIDE_FULL_PLAYER_QR_DATE, "0")
        EventBus.getDefault().post(EventFullPlayerQrHide(EventFullPlayerQrHide.QR_SHOW))

        compositeDisposable.add(BoxApi.getInstance().logout(object : ErrorReportingCallBack<String>() {
            override fun onSuccess(string: String) {
                AmbienceManager.reset()
                // Local user state is cleared only after the server confirms logout.
                // updateUserView(null) then requests a new QR code on non-simulated devices.
                UserInfoUtil.getInstance().logout()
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
