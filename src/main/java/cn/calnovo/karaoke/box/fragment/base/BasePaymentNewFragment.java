/*
 * Runs a paid-membership screen that lists products, shows a payment QR code for the chosen one
 * and watches for the payment to complete. Start-up runs onViewCreated, loadInitialData,
 * loadPaymentList and bindPaymentData, then setupProductList, which picks a default product and
 * passes it to onProductChosen. Each choice clears the previous QR and its requests through
 * resetPayState. It then checks purchase status, redraws the price and fetches a QR code by one of
 * three routes: a login QR, a preorder, or a plain pay QR. Payment results come back through
 * polling or EventBus events and lead to refreshUserInfo, which starts MainService. The user-info
 * events it answers with are handled in eventUserInfo. paymentBean, currentIndex, pollSubscription
 * and the inherited disposables are shared by all of these steps.
 */
package cn.calnovo.karaoke.box.fragment.base;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.orhanobut.logger.Logger;

import cn.calnovo.karaoke.box.adapter.PaymentAdapter;
import cn.calnovo.karaoke.box.api.BoxApi;
import cn.calnovo.karaoke.box.api.callback.ErrorReportingCallBack;
import cn.calnovo.karaoke.box.base.AppSettings;
import cn.calnovo.karaoke.box.consts.ConstPage;
import cn.calnovo.karaoke.box.consts.Preference;
import cn.calnovo.karaoke.box.databinding.FragmentBaseNewPaymentBinding;
import cn.calnovo.karaoke.box.dialog.FreeVipContenter;
import cn.calnovo.karaoke.box.fragment.FreeGetVipFragment;
import cn.calnovo.karaoke.box.model.event.EventPayStatus;
import cn.calnovo.karaoke.box.model.event.EventUserInfo;
import cn.calnovo.karaoke.box.model.net.GenerateOrderBean;
import cn.calnovo.karaoke.box.model.net.LoginPayResult;
import cn.calnovo.karaoke.box.model.net.PayQrBean;
import cn.calnovo.karaoke.box.model.net.PaymentBean;
import cn.calnovo.karaoke.box.model.net.UserBean;
import cn.calnovo.karaoke.box.open.R;
import cn.calnovo.karaoke.box.storage.PreferenceStore;
import cn.calnovo.karaoke.box.service.MainService;
import cn.calnovo.karaoke.box.utils.DeviceInfo;
import cn.calnovo.karaoke.box.utils.PermissionUtil;
import cn.calnovo.karaoke.box.utils.QrCodeEncoder;
import cn.calnovo.karaoke.box.utils.TimeUtils;
import cn.calnovo.karaoke.box.utils.UserInfoManager;
import cn.calnovo.karaoke.box.view.filllayer.LayerType;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.zxing.BarcodeFormat;
import com.calnovo.sdk.util.NetworkUtil;
import com.calnovo.sdk.util.StringUtils;
import com.calnovo.sdk.util.glide.GlideOptions;
import com.calnovo.ui.dialog.UniversalDialog;
import com.zhouyou.http.EasyHttp;
import com.zhouyou.http.exception.ApiException;
import com.zhouyou.http.subsciber.BaseSubscriber;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import me.jessyan.autosize.utils.AutoSizeUtils;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BasePaymentNewFragment extends BaseFragment<FragmentBaseNewPaymentBinding> implements AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener {
    /**
     * Handle of the preorder request made in requestPayQr; it is cancelled by resetPayState and
     * releaseRequests.
     */
    protected Disposable orderSubscription;
    /**
     * Handle of the five-second payment poll from startPollingPayStatus; it is cancelled on every
     * new product choice so only one poll runs for the current QR.
     */
    protected Disposable pollSubscription;
    protected PaymentAdapter paymentAdapter;
    /**
     * Uuid of the QR shown by showPayQrCode (login route); it is passed to
     * AppSettings.pollPayResult.
     */
    protected String orderUuid;
    /**
     * Uuid of the QR shown by showPayQrOrCode; startPollingPayStatus reads it on every tick.
     */
    protected String payUuid;
    protected String selectedProductId;
    /**
     * Set once the product list reports free activation; it switches the back button to the
     * free-VIP dialog and changes the message shown on event type 20.
     */
    protected boolean freeActivation;
    /**
     * pendingLogin and pendingIndex remember a choice made before login so resumePendingSelect can
     * replay it; loginRequested makes checkLoginBeforePay ask for user info only once.
     */
    private boolean pendingLogin;
    private boolean loginRequested;
    /**
     * -1 means no choice is waiting; currentIndex uses -1 for "nothing selected yet".
     */
    private int pendingIndex = -1;
    private int currentIndex = -1;
    /**
     * Becomes true the first time a product is re-chosen after event 21 or a "1" pay result, and
     * nothing here sets it back, so that re-choose happens at most once per fragment instance.
     */
    private boolean payHandled = false;

    private PaymentBean paymentBean;

    /**
     * Default index chosen in setupProductList; the touch listener reuses it for the list offset.
     */
    private int selectedIndex;

    /**
     * When the server asks for a recharge card, an empty product flagged manualAdd is appended to
     * the product list itself, so it is always the last item and the adapter shows it as an extra
     * row.
     */
    protected void bindPaymentData(PaymentBean paymentBean) {
        if (paymentBean.isShowRechargeCard()) {
            PaymentBean.ProductsBean productsBean = new PaymentBean.ProductsBean();
            productsBean.setManualAdd(true);
            paymentBean.getProducts().add(productsBean);
        }
        this.paymentBean = paymentBean;
        paymentAdapter = new PaymentAdapter(this, paymentBean.getProducts(), R.layout.item_activity_payment_grid_new_base);
        getViewBinding().productGrid.setAdapter(paymentAdapter);

        // The background is cached before setupProductList selects a product, so the saved image
        // URL is in place even if selection fails.
        cacheAndShowBackground(paymentBean.getPayimg());
        setupProductList(paymentBean);
    }

    /**
     * Called from onDestroy so no callback or poll touches the view binding after the fragment is
     * gone.
     */
    protected void releaseRequests() {
        disposables.clear();
        EasyHttp.cancelSubscription(pollSubscription);
        EasyHttp.cancelSubscription(orderSubscription);
        if (paymentAdapter != null) {
            paymentAdapter.release();
        }
    }

    /**
     * Returns whether a QR may be requested for the product at selectedIndex. A manual-add row or
     * status 0 always passes. Status 1 passes unless the product's purchase type is 2, which shows
     * the not-allowed banner instead. Status 2 and 3 show their banners and return false, and any
     * other status returns false without a banner. Example: status 1 with purchase type 2 gives
     * reqAllow false and hides the QR layout.
     */
    protected boolean checkPurchaseStatus(PaymentBean paymentBean, int selectedIndex) {
        boolean reqAllow = false;
        int purchaseStatus = paymentBean.getPurchaseStatus();
        if (paymentBean.getProducts().get(selectedIndex).isManualAdd() || purchaseStatus == 0) {
            reqAllow = true;
        } else if (purchaseStatus == 1) {
            reqAllow = !(paymentBean.getProducts().get(selectedIndex).getPurchaseType() == 2);
            if (!reqAllow) showNotAllowedState();
        } else if (purchaseStatus == 2) {
            showPurchasedState();
        } else if (purchaseStatus == 3) {
            showDeductionFailState();
        }
        return reqAllow;
    }

    public void showPurchasedState() {
        getViewBinding().qrLayout.setVisibility(View.GONE);
        showAlreadyMonthlyBanner();
    }

    public void showDeductionFailState() {
        getViewBinding().qrLayout.setVisibility(View.GONE);
        showDeductionFailBanner();
    }

    public void showNotAllowedState() {
        getViewBinding().qrLayout.setVisibility(View.GONE);
        showNotAllowedBanner();
    }

    /**
     * Draws the QR for both the recharge row and normal products. For the recharge row it stops
     * any running poll, since there is no payment to wait for. Passing 8 (View.GONE) shows the
     * recharge icon and hides the price. Normal products store the uuid for polling, show their
     * badges, and either load a .png URL directly or encode the text into a square QR bitmap
     * before polling starts.
     */
    protected void showPayQrOrCode(String uuid, String qrCode, PaymentBean.ProductsBean productsBean) {
        showQrLoading();
        if (productsBean.isManualAdd()) {
            EasyHttp.cancelSubscription(pollSubscription);
            int mm370 = AutoSizeUtils.mm2px(getBaseActivity(), 366);
            Bitmap bitmap = QrCodeEncoder.getInstance().encodeQrCode(qrCode, BarcodeFormat.QR_CODE, null, mm370, mm370, null);
            Glide.with(getContext()).load(bitmap).into(getViewBinding().qrImage);
            setLogoVisibility(8);
            setPriceVisibility(8);
            getViewBinding().rechargeHint.setVisibility(View.VISIBLE);
        } else {
            // Must be set before startPollingPayStatus, whose first request fires at once and
            // reads payUuid.
            payUuid = uuid;
            showBadges(getPurchaseTypeFlag(productsBean));
            Logger.i("bill - qrCode = " + qrCode);
            Logger.i("bill - qrCode.endsWith(\".png\") = " + qrCode.endsWith(".png"));
            // A code ending in .png is treated as an image URL; anything else is treated as text
            // to encode locally.
            if (qrCode.endsWith(".png")) {
                Glide.with(this).load(qrCode).into(getViewBinding().qrImage);
            } else {
                int mm370 = AutoSizeUtils.mm2px(getBaseActivity(), 366);
                Bitmap bitmap = QrCodeEncoder.getInstance().encodeQrCode(qrCode, BarcodeFormat.QR_CODE, null, mm370, mm370, null);
                Glide.with(BasePaymentNewFragment.this).load(bitmap).into(getViewBinding().qrImage);
            }

            startPollingPayStatus();
            setLogoVisibility(View.VISIBLE);
            setPriceVisibility(View.VISIBLE);
            getViewBinding().rechargeHint.setVisibility(View.GONE);
        }
    }

    protected void hideLoading() {
        this.getViewBinding().loadingView.setVisibility(View.GONE);
    }

    /**
     * The exception is not inspected; every failure shows the same fail banner in place of the QR.
     */
    protected void showGetQrFailed(Exception e) {
        getViewBinding().qrLayout.setVisibility(View.GONE);
        getViewBinding().statusBanner.setVisibility(View.VISIBLE);
        getViewBinding().statusBanner.setBackgroundResource(R.drawable.pay_new_get_qr_fail);
    }

    /**
     * productId is always sent. userId and auid are added only when non-empty, so a logged-out
     * device without a token sends only the product id.
     */
    protected Map<String, String> buildOrderParams(String selectedProdId) {
        Map<String, String> params = new HashMap<>();
        params.put("productId", selectedProdId);
        UserBean userBean = UserInfoManager.getInstance().getUser();
        String uuid = userBean == null ? "" : userBean.uuid;
        String openAuid = AppSettings.getInstance().getUserToken();
        if (!TextUtils.isEmpty(uuid)) {
            params.put("userId", uuid);
        }
        if (!TextUtils.isEmpty(openAuid)) {
            params.put("auid", openAuid);
        }
        return params;
    }

    /**
     * Yields a bit mask for showBadges: purchase type 2 gives 2 (binary 010, badge bit 2 only),
     * otherwise 7 (bits 1 to 3) in full-badge mode or 6 (bits 2 and 3). None of these values sets
     * bit 4.
     */
    protected int getPurchaseTypeFlag(PaymentBean.ProductsBean selectedProduct) {
        return (selectedProduct.getPurchaseType() == 2)
                ? 2
                : (DeviceInfo.getInstance().isFullBadgeMode() ? 7 : 6);
    }

    protected void showLoading2() {
        getViewBinding().loadingView.setVisibility(View.VISIBLE);
    }

    /**
     * Fetches the QR by one of three routes. The manual-add row gets a recharge QR from the server
     * JSON field rechargeQrCode. When canPayNow returns true, a preorder is created and its result
     * goes to onOrderGenerated. Otherwise a pay QR is requested for the product id. As written
     * here canPayNow returns false, so the third route is taken.
     */
    protected void requestPayQr(final PaymentBean paymentBean, int selectedIndex) {
        if (paymentBean.getProducts().get(selectedIndex).isManualAdd()) {
            showCouponTag(null);
            disposables.add(BoxApi.getInstance().getRechargeQrcode(new ErrorReportingCallBack<String>() {
                @Override
                public void onSuccess(String response) {
                    if (response != null) {
                        JSONObject jobj = JSON.parseObject(response);
                        String qrcode = jobj.getString("rechargeQrCode");
                        // The QR is only drawn while the network is up; either way onCompleted
                        // still hides the loading views.
                        if (NetworkUtil.isConnected(getContext()))
                            showPayQrOrCode("", qrcode, paymentBean.getProducts().get(selectedIndex));
                    }
                }

                @Override
                public void onCompleted() {
                    super.onCompleted();
                    hideQrLoadingAndShow();
                    hideLoading();
                }

                @Override
                public void onError(ApiException e) {
                    super.onError(e);
                }
            }));
            // Returning here keeps the coupon tag hidden and skips the paid routes, which need a
            // real product id.
            return;
        } else {
            showCouponTag(paymentBean.getCoupon());
        }

        if (canPayNow()) {
            // Only hideLoading runs on success; showing the QR is left to onOrderGenerated, which
            // is empty in this class.
            orderSubscription = BoxApi.getInstance().createPreorder(buildOrderParams(paymentBean.getProducts().get(selectedIndex).getProductid()), new ErrorReportingCallBack<GenerateOrderBean>() {
                @Override
                public void onSuccess(GenerateOrderBean orderBean) {
                    hideLoading();
                    onOrderGenerated(orderBean, paymentBean, selectedIndex);
                }

                @Override
                public void onError(ApiException e) {
                    super.onError(e);
                    hideLoading();
                    showGetQrFailed(e);
                }
            });
        } else {
            // Added to disposables rather than orderSubscription, so resetPayState clears it
            // through disposables.clear().
            disposables.add(BoxApi.getInstance().getPayQrcode(paymentBean.getProducts().get(selectedIndex).getProductid(), new ErrorReportingCallBack<PayQrBean>() {
                @Override
                public void onSuccess(final PayQrBean o) {
                    hideQrLoadingAndShow();
                    showPayQrOrCode(o.getUuid(), o.getPayCodeUrl(), paymentBean.getProducts().get(selectedIndex));
                }

                @Override
                public void onError(final ApiException e) {
                    super.onError(e);
                    onPayQrError(e);
                }
            }));
        }
    }

    /**
     * Also called with null from loadLoginPayQr when the response lacks a URL or uuid;
     * showGetQrFailed ignores its argument, so null is accepted.
     */
    protected void onPayQrError(Exception e) {
        hideLoading();
        showGetQrFailed(e);
    }

    /**
     * Run on every product choice before any new request. It hides the old QR, starts the loading
     * animation, hides all badges and banners, and cancels every request in flight. A late reply
     * for the previous product therefore cannot draw over the new one.
     */
    protected void resetPayState() {
        getViewBinding().qrImage.setVisibility(View.INVISIBLE);
        getViewBinding().qrLoading.startLoading();

        hideAllBadges();
        disposables.clear();
        EasyHttp.cancelSubscription(pollSubscription);
        EasyHttp.cancelSubscription(orderSubscription);

        showLoading2();
    }

    /**
     * Counterpart of resetPayState: shows the QR layout and image and stops both loading
     * indicators.
     */
    protected void hideQrLoadingAndShow() {
        getViewBinding().qrLayout.setVisibility(View.VISIBLE);
        getViewBinding().qrImage.setVisibility(View.VISIBLE);
        getViewBinding().qrLoading.stopLoading();
        hideLoading();
    }

    public void showLayer(LayerType type, String message) {
        getViewBinding().fillLayer.showLayerWithNotice(type, message);
    }

    public void hideLayer() {
        getViewBinding().fillLayer.hide();
    }

    protected void setContentVisible(boolean isVisible) {
        getViewBinding().contentLayout.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns the product list as the content view, or null before the binding exists.
     */
    @Override
    protected View getContentView() {
        if (getViewBinding() != null) {
            return getViewBinding().productGrid;
        }
        return null;
    }

    @Override
    public boolean isEventBusEnabled() {
        return true;
    }

    /**
     * A failure while starting the product list request is only logged, so the VIP header from
     * refreshVipInfo still shows.
     */
    protected void loadInitialData() {
        refreshVipInfo();
        try {
            loadPaymentList();
        } catch (Exception e) {
            Logger.d(e.toString());
        }
        if (AppSettings.getInstance().isLoginCheckEnabled()) {
            UserInfoManager.getInstance().isLoggedIn();
        }
    }

    /**
     * Only presence matters: any non-null coupon shows the tag, null hides it.
     */
    protected void showCouponTag(PaymentBean.Coupon coupon) {
        if (coupon == null) {
            getViewBinding().couponTag.setVisibility(View.GONE);
        } else {
            getViewBinding().couponTag.setVisibility(View.VISIBLE);
        }
    }

    /**
     * When connected, the failure is treated as missing data and shown with a message. When
     * offline, the no-network layer is shown with a null message.
     */
    public void showNetworkError() {
        String message = null;
        LayerType type;
        if (NetworkUtil.isConnected(getContext())) {
            type = LayerType.NO_DATA;
            message = getString(R.string.nonetwork_connect);
        } else {
            type = LayerType.NO_NET;
        }
        showLayer(type, message);
    }

    /**
     * Hook for the preorder route in requestPayQr; it is empty here, so a created order shows
     * nothing unless an override draws it.
     */
    protected void onOrderGenerated(GenerateOrderBean orderBean, PaymentBean productPackage, int selectedIndex) {

    }

    /**
     * Polls verifyPayment with payUuid straight away and then every five seconds. Any earlier poll
     * is cancelled first. bindToLifecycle ends the poll with the fragment's lifecycle, and errors
     * are ignored so the poll keeps the screen as it is.
     */
    protected void startPollingPayStatus() {
        EasyHttp.cancelSubscription(pollSubscription);
        pollSubscription = Observable.interval(0, 5, TimeUnit.SECONDS)
                .flatMap(new Function<Long, ObservableSource<?>>() {
                    @Override
                    public ObservableSource<String> apply(Long aLong) throws Exception {
                        return BoxApi.getInstance().verifyPayment("pay", payUuid);
                    }
                })
                .compose(bindToLifecycle())
                .subscribeWith(new BaseSubscriber<Object>() {
                    @Override
                    public void onError(ApiException e) {
                    }

                    @Override
                    public void onNext(Object o) {
                        super.onNext(o);
                        try {
                            // The reply is parsed as an integer; a non-numeric reply throws, is
                            // logged, and the poll goes on to the next tick.
                            int status = Integer.valueOf(o.toString());
                            // Statuses 1, 2 and 3 end the poll and refresh the user. Any other
                            // number, for example 0, keeps polling.
                            if (status == 1 || status == 2 || status == 3) {
                                EasyHttp.cancelSubscription(pollSubscription);
                                refreshUserInfo();
                            }
                        } catch (Exception e) {
                            Logger.d(e.toString());
                        }
                    }
                });
    }

    protected void onPaySuccess() {
        refreshUserInfo();
    }

    /**
     * super.onDestroy runs first, then local requests and AppSettings' pay-result poll are
     * cancelled.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseRequests();
        AppSettings.getInstance().cancelRequest();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        onProductChosen(position);
    }

    /**
     * Focus moves such as D-pad navigation land here. onProductChosen runs only when the position
     * changed, so re-selecting the same row does not fetch a new QR.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, final View view, final int position, long id) {
        boolean needChoose = false;
        if (currentIndex != position) {
            needChoose = true;
        }
        try {
            // Selection flags are swapped only once a previous index exists; the first selection
            // is flagged by selectProduct instead.
            if (currentIndex >= 0) {
                ((PaymentBean.ProductsBean) paymentAdapter.getItem(currentIndex)).setSelected(false);
                ((PaymentBean.ProductsBean) paymentAdapter.getItem(position)).setSelected(true);
            }
            currentIndex = position;
            adjustListOffset(position);
            // Delayed 100 ms so the row has its final top before the scroll view centres it.
            // Example: a row at top 600 in a 400-high scroll view scrolls to 600 - 200 = 400.
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (view != null && getViewBinding() != null && getViewBinding().productScroll != null) {
                        int targetScrollY = view.getTop() - getViewBinding().productScroll.getHeight() / 2;
                        getViewBinding().productScroll.smoothScrollTo(0, targetScrollY);
                    }
                }
            }, 100);
        } catch (Exception e) {
        }
        if (needChoose) {
            onProductChosen(position);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * An EventBus pay status of 1 refreshes the user like a poll result; other statuses are
     * ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void dealPayStatus(EventPayStatus eps) {
        if (eps.payStatus == 1) {
            onPaySuccess();
        }
    }

    /**
     * Only the back view with id fragment_pay_back does anything, and only after the
     * free-activation branch of loadPaymentList set freeActivation.
     */
    public void onBackClick(View view) {
        int i = view.getId();
        if (i == R.id.fragment_pay_back && freeActivation) {
            showFreeVipDialog();
        }
    }

    // bitPosition is 1-based
    private boolean isBitSet(int value, int bitPosition) {
        // Shifts the wanted bit to position 0 and masks it. Example: value 6 (binary 110) with
        // bitPosition 2 gives 6 >> 1 = 3, and 3 & 1 = 1, so true; with bitPosition 1 it gives 6 &
        // 1 = 0, so false.
        return ((value >> (bitPosition - 1)) & 1) == 1;
    }

    /**
     * Also hides the recharge icon, recharge hint and status banner, so every QR path starts from
     * a blank state.
     */
    private void hideAllBadges() {
        getViewBinding().payBadgeBit4.setVisibility(View.GONE);
        getViewBinding().payBadgeBit3.setVisibility(View.GONE);
        getViewBinding().payBadgeBit2.setVisibility(View.GONE);
        getViewBinding().payBadgeBit1.setVisibility(View.GONE);
        getViewBinding().rechargeIcon.setVisibility(View.GONE);
        getViewBinding().rechargeHint.setVisibility(View.GONE);
        getViewBinding().statusBanner.setVisibility(View.GONE);
    }

    /**
     * Works out the shown price and the saving from label price, sale price and the best coupon.
     * Only coupon types 3 and 6 change the price. The saving is measured from the label price when
     * that is higher, otherwise from the sale price. Any exception while reading the product
     * returns before the view changes.
     */
    private void refreshPrice(PaymentBean.ProductsBean bean) {
        double discountPrice = 0;
        double costPrice = 0;
        double preferentialPrice = 0;
        double price;
        try {
            costPrice = bean.getLabelPrice();
            price = bean.getPrice();

            PaymentBean.Coupon mcoupon = bean.getBestCoupon();
            if (mcoupon != null && (mcoupon.getType() == 3 || mcoupon.getType() == 6)) {
                preferentialPrice = 0;
                switch (mcoupon.getType()) {
                    case 3:
                        // value is a percentage of the price
                        preferentialPrice = (double) (mcoupon.getValue() * price) / 100;
                        break;
                    case 6:
                        // value is an amount in cents taken off the price
                        preferentialPrice = price - (double) (mcoupon.getValue()) / 100;
                        break;
                }
                // Example: label 50, price 30, a type-3 coupon bringing it to 24 gives a saving of
                // 50 - 24 = 26.
                if (costPrice > price) {
                    discountPrice = costPrice - preferentialPrice;
                } else {
                    discountPrice = price - preferentialPrice;
                }
            } else {
                // Without a usable coupon a saving exists only when the label price is above the
                // price; otherwise it stays 0 and the discount layout is hidden.
                if (costPrice > price) {
                    discountPrice = costPrice - price;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        if (discountPrice > 0) {
            try {
                getViewBinding().discountLayout.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        } else {
            try {
                getViewBinding().discountLayout.setVisibility(View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }
        try {
            // A non-zero coupon price replaces the sale price. Example: 24 is formatted, trimmed
            // and placed in the unit_money template, while the saving 26 goes to discountText.
            if (preferentialPrice != 0) {
                price = preferentialPrice;
            }
            String pricestr = PermissionUtil.getInstance().formatPrice(price);
            String moneyTemplate = String.format(getString(R.string.unit_money), trimTrailingZeros(pricestr));
            getViewBinding().priceText.setText(buildPriceSpan(moneyTemplate));

            pricestr = PermissionUtil.getInstance().formatPrice(discountPrice);
            getViewBinding().discountText.setText(trimTrailingZeros(pricestr));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dialog 767 mm wide, centred; submitting it starts requestActivation.
     */
    private void showFreeVipDialog() {
        new UniversalDialog.Builder(getChildFragmentManager())
                .setWidth(AutoSizeUtils.mm2px(requireContext(), 767.0f))
                .setGravityMargins(Gravity.CENTER, 0, 0)
                .setBackground(getContext().getResources().getDrawable(R.drawable.bg_dialog_feevip))
                .setContenter(new FreeVipContenter(new FreeVipContenter.SubmitListener() {
                    @Override
                    public void onSubmit() {
                        requestActivation();
                    }
                })).build()
                .showDialog();
    }

    /**
     * Success only asks for a user refresh; the progress dialog is dismissed later, when event
     * type 20 arrives with freeActivation set. An error dismisses it at once and shows the server
     * message, or a default failure text when the message is empty.
     */
    public void requestActivation() {
        this.showCustomProgressDialog(getString(R.string.activation_ing), true, false, null, null);
        disposables.add(BoxApi.getInstance().activateInitFree(new ErrorReportingCallBack<String>() {
            @Override
            public void onSuccess(final String s) {
                refreshUserInfo();
            }

            @Override
            public void onError(final ApiException e) {
                super.onError(e);
                dismissProgressDialog();
                String message = e.getMessage();
                if (TextUtils.isEmpty(message)) message = getString(R.string.free_get_vip_get_vip_fail);
                sendToActivity(message);
            }
        }));
    }

    /**
     * Fills the header from the stored user. A VIP shows the new VIP icon and its expiry date.
     * vipStatus -1 shows the non-VIP icon with the default hint; vipStatus 0 shows it with the
     * expired hint. If getUser() returns null, the exception is logged and the hint and nick name
     * are left as they were, but the head icon below is still set.
     */
    public void refreshVipInfo() {
        int vipIcon = R.drawable.vip_head_vip;
        try {

            String vipHit = getString(R.string.vip_default_hit);
            if (UserInfoManager.getInstance().isVip()) {
                String expire = TimeUtils.getInstance().formatTime(UserInfoManager.getInstance().getUser().expireTime, "yyyy-MM-dd");
                getViewBinding().vipIcon.setImageResource(R.drawable.icon_vip_new);
                vipHit = String.format(getString(R.string.fragment_mine_vipleft_nor), expire);

            } else {
                if (UserInfoManager.getInstance().getUser().vipStatus == -1) {
                    getViewBinding().vipIcon.setImageResource(R.drawable.icon_un_vip);

                } else if (UserInfoManager.getInstance().getUser().vipStatus == 0) {
                    getViewBinding().vipIcon.setImageResource(R.drawable.icon_un_vip);
                    vipHit = getString(R.string.fragment_mine_vippasstime);
                }
                // Non-VIP users fall back to the plain head drawable, which is also the error
                // image for the avatar load.
                vipIcon = R.drawable.vip_head;
            }
            getViewBinding().vipHint.setText(vipHit);
            getViewBinding().nickName.setText(UserInfoManager.getInstance().getUser().nickName);
        } catch (Exception e) {
            Logger.d(e.toString());
        }

        getViewBinding().userHead.setImageResource(vipIcon);
        try {
            // The avatar URL is loaded only when the login check is on; otherwise the head icon
            // stays the local drawable.
            if (!AppSettings.getInstance().isLoginCheckEnabled()) return;
            if (UserInfoManager.getInstance().getUser() != null && !TextUtils.isEmpty(UserInfoManager.getInstance().getUser().headerImg)) {
                Glide.with(this).load(UserInfoManager.getInstance().getUser().headerImg)
                        .apply(GlideOptions.getInstance().createRequestOptions().error(vipIcon).transform(new CircleCrop()))
                        .into(getViewBinding().userHead);
            }
        } catch (Exception e) {
            Logger.d(e.toString());
        }
    }

    /**
     * Sizes the list to fit its rows: padding plus 150 mm per product plus 10 mm, minus 20 mm once
     * above 530 mm. Example with 4 products and no padding: 4 * 150 + 10 = 610 mm, which is above
     * 530, so the height is 590 mm.
     */
    private void setupProductList(PaymentBean paymentBean) {
        ViewGroup.LayoutParams layoutParams = getViewBinding().productGrid.getLayoutParams();
        layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;

        int totalHeight = getViewBinding().productGrid.getPaddingTop()
                + getViewBinding().productGrid.getPaddingBottom()
                + paymentBean.getProducts().size() * AutoSizeUtils.mm2px(getBaseActivity(), 150)
                + AutoSizeUtils.mm2px(getBaseActivity(), 10);
        layoutParams.height = totalHeight > AutoSizeUtils.mm2px(getBaseActivity(), 530)
                ? totalHeight - AutoSizeUtils.mm2px(getBaseActivity(), 20)
                : totalHeight;
        getViewBinding().productGrid.setLayoutParams(layoutParams);
        getViewBinding().productGrid.setNumColumns(1);
        getViewBinding().productGrid.requestFocus();
        getViewBinding().productGrid.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // Must be stored before the post below, which reads it once the list is laid out.
        selectedIndex = findDefaultProductIndex(paymentBean);

        // Posted so the list has its children when the item is checked and the scroll view centres
        // the selected row.
        getViewBinding().productGrid.post(new Runnable() {
            @Override
            public void run() {
                try {
                    selectProduct(selectedIndex);
                    onProductChosen(selectedIndex);
                    getViewBinding().productGrid.setSelection(selectedIndex);

                    View selectedView = getViewBinding().productGrid.getSelectedView();
                    if (selectedView == null) {
                        // If the list has no selected view yet, the child is found by subtracting
                        // the first visible position. Example: index 5 with first visible 3 is
                        // child 2.
                        selectedView = getViewBinding().productGrid.getChildAt(selectedIndex - getViewBinding().productGrid.getFirstVisiblePosition());
                    }

                    if (selectedView != null) {
                        int itemHeight = selectedView.getHeight();
                        int itemTop = selectedView.getTop();
                        int itemCenter = itemTop + itemHeight / 2;
                        int targetScrollY = itemCenter - getViewBinding().productScroll.getHeight() / 2;
                        getViewBinding().productScroll.smoothScrollTo(0, targetScrollY);
                    }
                } catch (Exception e) {
                    Logger.d(e.toString());
                }
            }
        });
    }

    /**
     * Inverts its argument: only 8 (View.GONE) shows the recharge icon, and any other value, such
     * as View.VISIBLE, hides it.
     */
    private void setLogoVisibility(int priceVisibility) {
        getViewBinding().rechargeIcon.setVisibility(priceVisibility == 8 ? View.VISIBLE : View.GONE);
    }

    private void setPriceVisibility(int priceVisibility) {
        getViewBinding().priceLabel.setVisibility(priceVisibility);
        getViewBinding().priceText.setVisibility(priceVisibility);
    }

    /**
     * Shows each badge whose bit is set and never hides any, so resetPayState must hide them
     * first. Example: flag 6 shows badges 2 and 3.
     */
    private void showBadges(int flag) {
        if (isBitSet(flag, 4)) {
            getViewBinding().payBadgeBit4.setVisibility(View.VISIBLE);
        }
        if (isBitSet(flag, 3)) {
            getViewBinding().payBadgeBit3.setVisibility(View.VISIBLE);
        }
        if (isBitSet(flag, 2)) {
            getViewBinding().payBadgeBit2.setVisibility(View.VISIBLE);
        }
        if (isBitSet(flag, 1)) {
            getViewBinding().payBadgeBit1.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Drops whole-number decimals. Example: "12.00" becomes "12", while "12.50" is kept, as it
     * does not end in ".0" or ".00".
     */
    private String trimTrailingZeros(String pricestr) {
        if (pricestr.endsWith(".0") || pricestr.endsWith(".00")) {
            pricestr = pricestr.substring(0, pricestr.lastIndexOf("."));
        }
        return pricestr;
    }

    /**
     * With the currency character present, the last character is drawn black at 36 mm; otherwise
     * only the first character is coloured black. The 18 px size is used only when there is no
     * context.
     */
    private SpannableStringBuilder buildPriceSpan(String moneyTemplate) {
        SpannableStringBuilder span = new SpannableStringBuilder(moneyTemplate);
        int textSize = 18;
        if (getContext() != null) {
            textSize = AutoSizeUtils.mm2px(getContext(), 36) ;
        }

        if (moneyTemplate.contains("元")) {
            span.setSpan(new AbsoluteSizeSpan(textSize,false),
                    span.length() - 1,
                    span.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            span.setSpan(new ForegroundColorSpan(Color.BLACK),
                    span.length() - 1,
                    span.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            span.setSpan(new ForegroundColorSpan(Color.BLACK), 0, 1,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return span;
    }

    /**
     * Shows the VIP days as two digit images. Example: 7 becomes "07", so tens "0" and units "7".
     * With 123 only "1" and "2" are used, and a negative count such as -5 gives "-", which has no
     * image.
     */
    private void updateRestDays(PaymentBean paymentBean) {
        if (paymentBean.isShowRestDays()) {
            String text = String.format("%02d", UserInfoManager.getInstance().getUser().daysOfVipExpired);
            setTensDigit(text.substring(0, 1));
            setUnitsDigit(text.substring(1, 2));
            getViewBinding().restDaysLayout.setVisibility(View.VISIBLE);
        } else {
            getViewBinding().restDaysLayout.setVisibility(View.GONE);
        }
    }

    private void setTensDigit(String text) {
        setDigitBackground(getViewBinding().restDayTens, text);
    }

    private void setUnitsDigit(String text) {
        setDigitBackground(getViewBinding().restDayUnits, text);
    }

    /**
     * Maps a single digit to its drawable; any other string leaves resId at -1, so the current
     * background is kept.
     */
    private void setDigitBackground(ImageView imageView, String digit) {
        int resId = -1;
        switch (digit) {
            case "0":
                resId = R.drawable.pay_remain_day_new_0;
                break;
            case "1":
                resId = R.drawable.pay_remain_day_new_1;
                break;
            case "2":
                resId = R.drawable.pay_remain_day_new_2;
                break;
            case "3":
                resId = R.drawable.pay_remain_day_new_3;
                break;
            case "4":
                resId = R.drawable.pay_remain_day_new_4;
                break;
            case "5":
                resId = R.drawable.pay_remain_day_new_5;
                break;
            case "6":
                resId = R.drawable.pay_remain_day_new_6;
                break;
            case "7":
                resId = R.drawable.pay_remain_day_new_7;
                break;
            case "8":
                resId = R.drawable.pay_remain_day_new_8;
                break;
            case "9":
                resId = R.drawable.pay_remain_day_new_9;
                break;
        }
        if (resId != -1) {
            imageView.setBackgroundResource(resId);
        }
    }

    /**
     * Asks MainService to reload the user with extra USER_GET_COMPLETED_PAYMENT, the same string
     * eventUserInfo checks in mActionFrom for type 20. A failure to start the service is only
     * logged.
     */
    public void refreshUserInfo() {
        try {
            Intent intent = new Intent(getContext(), MainService.class);
            intent.setAction("ACTION_GETUSER");
            intent.putExtra("extra", "USER_GET_COMPLETED_PAYMENT");
            getBaseActivity().startService(intent);
        } catch (Exception e) {
            Logger.d(e.toString());
        }
    }

    /**
     * Waits 1.5 seconds before refreshing the user; bindToLifecycle drops the refresh if the
     * fragment ends first, and observeOn puts refreshUserInfo on an io thread.
     */
    public void delayedRefreshUserInfo() {
        Observable.timer(1500, TimeUnit.MILLISECONDS).compose(bindToLifecycle()).observeOn(io.reactivex.schedulers.Schedulers.io()).subscribeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Observer<Long>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(Long aLong) {
                refreshUserInfo();
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * Chooses the preorder route in requestPayQr and enables the login gate in
     * checkLoginBeforePay; here it is always false.
     */
    protected boolean canPayNow() {
        return false;
    }

    /**
     * Events tagged ACTION_GET_USER_FOR_PAY_QR come from requestUserInfoForPay and skip the
     * switch. Types 17 and 19 redraw the header. Type 18 schedules a delayed refresh. Type 20
     * reports success only for the payment refresh. Type 21 re-chooses the current product once
     * after login.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void eventUserInfo(EventUserInfo userInfoEvent) {
        if (userInfoEvent == null) {
            return;
        }
        if ("ACTION_GET_USER_FOR_PAY_QR".equals(userInfoEvent.mActionFrom)) {
            handleUserInfoForPayQr(userInfoEvent);
            return;
        }

        switch (userInfoEvent.mEventType) {
            case 17:
            case 19:
                refreshVipInfo();
                break;
            case 18:
                delayedRefreshUserInfo();
                break;
            case 20:
                // Free activation dismisses the progress dialog opened in requestActivation; a
                // paid purchase also sends the "pay" message to the activity.
                if ("USER_GET_COMPLETED_PAYMENT".equals(userInfoEvent.mActionFrom)) {
                    if (freeActivation) {
                        dismissProgressDialog();
                        sendToActivity(getString(R.string.activation_succed));
                        showActivityControls();
                    } else {
                        sendToActivity(getString(R.string.activity_payment_suc));
                        showActivityControls();
                        sendActivityMessage("pay");
                    }
                }
                break;
            case 21:
                refreshVipInfo();
                if (UserInfoManager.getInstance().isLoggedIn() && paymentBean != null) {
                    // Requires a current selection and only runs once, so repeated type-21 events
                    // do not keep reloading the QR.
                    if (currentIndex >= 0 && !payHandled) {
                        payHandled = true;
                        onProductChosen(currentIndex);
                    }
                }
                break;
            default:
                break;
        }

        // A choice held back by checkLoginBeforePay resumes on type 19 or 20, once isLoggedIn is
        // true.
        if (pendingLogin && (userInfoEvent.mEventType == 19 ||
                userInfoEvent.mEventType == 20)) {
            resumeIfVipActive();
        }
    }

    /**
     * Returns true only when it has held the choice back to ask for user info: canPayNow is true,
     * the user is not logged in, there is no token, and no request was made yet. Every other case
     * returns false, so onProductChosen goes on.
     */
    private boolean checkLoginBeforePay(int index) {
        if (!canPayNow()) {
            return false;
        }

        if (UserInfoManager.getInstance().isLoggedIn() || !TextUtils.isEmpty(AppSettings.getInstance().getUserToken())) {
            return false;
        }

        if (loginRequested) {
            return false;
        }
        pendingLogin = true;
        pendingIndex = index;
        loginRequested = true;
        requestUserInfoForPay();
        return true;
    }

    private void requestUserInfoForPay() {
        try {
            Intent intent = new Intent(getContext(), MainService.class);
            intent.setAction("ACTION_GETUSER");
            intent.putExtra("extra", "ACTION_GET_USER_FOR_PAY_QR");
            getBaseActivity().startService(intent);
        } catch (Exception e) {
            Logger.d(e.toString());
        }
    }

    /**
     * Pending state is cleared before the bounds check, so an index that is no longer valid is
     * dropped rather than retried.
     */
    private void resumePendingSelect() {
        if (!pendingLogin || pendingIndex < 0) {
            return;
        }
        int index = pendingIndex;
        pendingLogin = false;
        pendingIndex = -1;
        final int currentPos = index;

        if (paymentBean == null || paymentBean.getProducts() == null || paymentBean.getProducts().size() <= currentPos) {
            return;
        }
        onProductChosen(currentPos);
    }

    private void resumeIfVipActive() {
        if (pendingLogin && UserInfoManager.getInstance().isLoggedIn()) {
            resumePendingSelect();
        }
    }

    /**
     * Ignores calls before data is bound or with an index outside the list. The old row is
     * unflagged only when it differs and is still in range. notifyDataSetChanged redraws both
     * rows.
     */
    private void selectProduct(int pos) {
        if (paymentAdapter == null || paymentBean == null) {
            return;
        }
        if (paymentBean.getProducts() == null) {
            return;
        }
        if (pos < 0 || paymentBean.getProducts().size() <= pos) {
            return;
        }
        if (currentIndex >= 0 && paymentBean.getProducts().size() > currentIndex && currentIndex != pos) {
            ((PaymentBean.ProductsBean) paymentAdapter.getItem(currentIndex)).setSelected(false);
        }
        ((PaymentBean.ProductsBean) paymentAdapter.getItem(pos)).setSelected(true);
        currentIndex = pos;
        adjustListOffset(pos);
        paymentAdapter.notifyDataSetChanged();
    }

    private void showAlreadyMonthlyBanner() {
        getViewBinding().qrLayout.setVisibility(View.GONE);
        getViewBinding().statusBanner.setVisibility(View.VISIBLE);
        getViewBinding().statusBanner.setBackgroundResource(R.drawable.pay_new_already_monthly);
    }

    private void showDeductionFailBanner() {
        getViewBinding().qrLayout.setVisibility(View.GONE);
        getViewBinding().statusBanner.setVisibility(View.VISIBLE);
        getViewBinding().statusBanner.setBackgroundResource(R.drawable.pay_new_monthly_deductionfee_fail);
    }

    private void showNotAllowedBanner() {
        getViewBinding().qrLayout.setVisibility(View.GONE);
        getViewBinding().statusBanner.setVisibility(View.VISIBLE);
        getViewBinding().statusBanner.setBackgroundResource(R.drawable.pay_new_not_allow_monthly);
    }

    private void showQrLoading() {
        getViewBinding().qrLayout.setVisibility(View.VISIBLE);
        getViewBinding().statusBanner.setVisibility(View.GONE);
    }

    /**
     * The URL is saved so initViews can show the same background on the next visit before the
     * product list arrives.
     */
    private void cacheAndShowBackground(PaymentBean.PayimgBean payimg) {
        if (payimg == null || TextUtils.isEmpty(payimg.getPortraitImage2())) {
            return;
        }
        PreferenceStore.getInstance().putString(Preference.PAYMENT_BACK_IMG, payimg.getPortraitImage2());
        showBackgroundImage(payimg.getPortraitImage2());
    }

    /**
     * Uses a custom target so the image becomes the root view's background rather than an
     * ImageView source; the placeholder shows until it loads.
     */
    private void showBackgroundImage(String imgUrl) {
        Glide.with(this)
                .load(imgUrl)
                .priority(Priority.IMMEDIATE)
                .apply(GlideOptions.getInstance().createRequestOptions().placeholder(R.drawable.activity_vip_info_bg)
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE))
                .into(new SimpleTarget<Drawable>() {
                    @Override
                    public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                        getViewBinding().fragmentPayBack.setBackground(resource);
                    }
                });
    }

    /**
     * Rows whose product has a best coupon get a 200 mm item offset, others 0.
     */
    private void adjustListOffset(int pos) {
        if (((PaymentBean.ProductsBean) paymentAdapter.getItem(pos)).getBestCoupon() != null) {
            getViewBinding().productGrid.setItemOffset(AutoSizeUtils.mm2px(getContext(), 200));
        } else
            getViewBinding().productGrid.setItemOffset(AutoSizeUtils.mm2px(getContext(), 0));
    }

    /**
     * Priority is the product matching the "sku" argument, then the first product with isRecommend
     * 1, then index 0. An empty list also returns 0.
     */
    private int findDefaultProductIndex(PaymentBean paymentBean) {
        int index = findSkuProductIndex(paymentBean);
        if (index >= 0) {
            return index;
        }

        List<PaymentBean.ProductsBean> list = paymentBean.getProducts();
        for (int i = 0; i < list.size(); i++) {
            PaymentBean.ProductsBean item = list.get(i);
            if (item.getIsRecommend() == 1) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Matches the integer "sku" argument against each product's timeMark, skipping null and
     * manual-add rows; it returns -1 when there is no argument or no match.
     */
    private int findSkuProductIndex(PaymentBean paymentBean) {
        if (getArguments() == null) {
            return -1;
        }
        if (!getArguments().containsKey("sku") || paymentBean == null || paymentBean.getProducts() == null) {
            return -1;
        }
        int sku = getArguments().getInt("sku");
        List<PaymentBean.ProductsBean> products = paymentBean.getProducts();
        for (int i = 0; i < products.size(); i++) {
            PaymentBean.ProductsBean item = products.get(i);
            if (item == null || item.isManualAdd()) {
                continue;
            }
            if (item.getTimeMark() == sku) {
                return i;
            }
        }
        return -1;
    }

    private void handleUserInfoForPayQr(EventUserInfo event) {
        int eventType = event.mEventType;
        // Only types 19 and 20 redraw the header and try to replay a held choice; other types from
        // this request are ignored.
        if (eventType == 19 || eventType == 20) {
            refreshVipInfo();
            resumeIfVipActive();
        }
    }

    /**
     * Entry point for every product choice. The product id is stored, the old poll is stopped, the
     * row is checked, and the screen is reset before any gate runs. Then the login gate and the
     * purchase-status check decide whether to request a QR. With the login check on and no login,
     * the login QR route is used; otherwise requestPayQr.
     */
    private void onProductChosen(int pos) {
        if (paymentBean != null && paymentBean.getProducts() != null && paymentBean.getProducts().size() > pos) {
            selectedProductId = paymentBean.getProducts().get(pos).getProductid();
        }
        EasyHttp.cancelSubscription(pollSubscription);
        getViewBinding().productGrid.setItemChecked(pos, true);
        resetPayState();
        if (checkLoginBeforePay(pos)) {
            return;
        }

        if (checkPurchaseStatus(paymentBean, pos)) {
            refreshPrice(paymentBean.getProducts().get(pos));
            if (AppSettings.getInstance().isLoginCheckEnabled() && !UserInfoManager.getInstance().isLoggedIn()) {
                loadLoginPayQr(paymentBean, pos);
            } else {
                requestPayQr(paymentBean, pos);
            }
        }
    }

    /**
     * Ignores an index outside the list. The product is captured here so the callback draws badges
     * for the product that was chosen when the request started.
     */
    private void loadLoginPayQr(PaymentBean paymentBean, int index) {
        if (paymentBean == null || paymentBean.getProducts() == null || paymentBean.getProducts().size() <= index) {
            return;
        }
        final PaymentBean.ProductsBean product = paymentBean.getProducts().get(index);
        disposables.add(BoxApi.getInstance().getLoginPayQrcode(product.getProductid(), new ErrorReportingCallBack<LoginPayResult.LoginPayBean>() {
            @Override
            public void onSuccess(final LoginPayResult.LoginPayBean bean) {
                // A response without a URL or uuid is treated as a failed QR request.
                if (bean == null || TextUtils.isEmpty(bean.getPayCodeUrl()) || TextUtils.isEmpty(bean.getUuid())) {
                    onPayQrError(null);
                    return;
                }
                showPayQrCode(bean.getUuid(), bean.getPayCodeUrlWithPageCode(ConstPage.MINE_PAY.getCode()), product);
            }

            @Override
            public void onError(final ApiException e) {
                super.onError(e);
                onPayQrError(e);
            }
        }));
    }

    /**
     * Draws the login-route QR and hands its uuid to AppSettings' pay-result poll rather than
     * startPollingPayStatus. A result of "1" re-chooses the current product once. A result of "2"
     * shows the activity controls, sends "pay" and stops that poll.
     */
    private void showPayQrCode(String uuid, String qrCode, PaymentBean.ProductsBean product) {
        showQrLoading();
        // Run straight after showQrLoading, so the QR layout ends visible with the banner hidden
        // and no loading spinner.
        hideQrLoadingAndShow();
        orderUuid = uuid;
        showBadges(getPurchaseTypeFlag(product));
        Logger.i("bill - qrCode = " + qrCode);
        Logger.i("bill - qrCode.endsWith(\".png\") = " + qrCode.endsWith(".png"));
        if (qrCode.endsWith(".png")) {
            Glide.with(this).load(qrCode).into(getViewBinding().qrImage);
        } else {
            int mm370 = AutoSizeUtils.mm2px(getBaseActivity(), 366);
            Bitmap bitmap = QrCodeEncoder.getInstance().encodeQrCode(qrCode, BarcodeFormat.QR_CODE, null, mm370, mm370, null);
            Glide.with(this).load(bitmap).into(getViewBinding().qrImage);
        }
        AppSettings.getInstance().pollPayResult(this.orderUuid, new ErrorReportingCallBack<String>() {
            @Override
            public void onSuccess(final String payStatus) {
                if ("1".equals(payStatus)) {
                    if (!payHandled) {
                        payHandled = true;
                        onProductChosen(currentIndex);
                    }
                } else if ("2".equals(payStatus)) {
                    showActivityControls();
                    sendActivityMessage("pay");
                    AppSettings.getInstance().cancelRequest();
                }
            }
        });
        setLogoVisibility(View.VISIBLE);
        setPriceVisibility(View.VISIBLE);
        getViewBinding().rechargeHint.setVisibility(View.GONE);
    }

    /**
     * The fragment acts as the list's click, focus and selection listener. The cached background
     * URL is shown at once if one was saved.
     */
    private void initViews() {
        getViewBinding().productGrid.setOnItemClickListener(this);
        getViewBinding().productGrid.setOnFocusChangeListener(this);
        getViewBinding().productGrid.setOnItemSelectedListener(this);
        getViewBinding().licenseText.setText("视听备【2023】A0476");

        String payBackImg = PreferenceStore.getInstance().getString(Preference.PAYMENT_BACK_IMG, null);
        if (StringUtils.isNotEmpty(payBackImg)) {
            showBackgroundImage(payBackImg);
        }
    }

    private void bindClickListeners() {
        getViewBinding().fragmentPayBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackClick(v);
            }
        });
        // Returns false so the touch still reaches the list's own handling; the offset is set from
        // selectedIndex, not currentIndex.
        getViewBinding().productGrid.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                adjustListOffset(selectedIndex);
                return false;
            }
        });
    }

    /**
     * Listeners and cached views are set up before loadInitialData, so results that arrive find
     * them ready.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindClickListeners();
        initViews();
        loadInitialData();
    }

    @Override
    protected FragmentBaseNewPaymentBinding inflateBinding(@NonNull LayoutInflater inflater, @Nullable ViewGroup container) {
        return FragmentBaseNewPaymentBinding.inflate(inflater, container, false);
    }

    /**
     * On success with a normal account, the list is shown and the rest-days digits are set. With
     * free activation, the list is hidden, the focus moves to the back view, the server background
     * is loaded, and FreeGetVipFragment opens with that image. A null body shows a notice; a
     * request error shows the network or no-data layer.
     */
    protected void loadPaymentList() {
        hideLayer();
        showProgressDialog();
        disposables.add(BoxApi.getInstance().getProductList(new ErrorReportingCallBack<PaymentBean>() {
            @Override
            public void onSuccess(final PaymentBean paymentBean) {
                hideLayer();
                dismissProgressDialog();
                if (paymentBean != null) {
                    if (paymentBean.getIsFreeActivation() != 1) {
                        //如果不是免费用户，展示支付列表
                        setContentVisible(true);
                        bindPaymentData(paymentBean);
                        updateRestDays(paymentBean);
                    } else {
                        setContentVisible(false);
                        getViewBinding().fragmentPayBack.requestFocus();
                        freeActivation = true;
                        // This branch reads getPayimg() without a null check, unlike
                        // cacheAndShowBackground, so it relies on the free-activation reply
                        // carrying an image object.
                        Glide.with(BasePaymentNewFragment.this).
                                load(paymentBean.getPayimg().getPortraitImage2())
                                .priority(Priority.IMMEDIATE)
                                .apply(GlideOptions.getInstance()
                                        .createRequestOptions()
                                        .placeholder(R.drawable.backdefult_free_defult)
                        )
                                .into(getViewBinding().fragmentPayBack);

                        showActivityControls();
                        Bundle args = new Bundle();
                        args.putString("img_url", paymentBean.getPayimg().getPortraitImage2());
                        args.putInt("img_default", R.drawable.backdefult_free_defult);
                        getBaseActivity().openPageWithBundle(FreeGetVipFragment.class, args);
                    }
                } else {
                    sendToActivity(R.string.notice_paylist_not_recive);
                }
            }

            @Override
            public void onError(final ApiException e) {
                super.onError(e);
                dismissProgressDialog();
                showNetworkError();
            }
        }));
    }
}
