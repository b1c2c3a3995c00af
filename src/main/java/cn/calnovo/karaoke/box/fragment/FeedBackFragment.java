/*
 * Asks BoxApi for the feedback address and draws it as a QR code bitmap into the feedbackQr image,
 * which is also the focus view. The request is tracked in disposables. A null result or null data
 * leaves the image empty.
 */
package cn.calnovo.karaoke.box.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.google.zxing.BarcodeFormat;
import com.zhouyou.http.cache.model.CacheResult;

import cn.calnovo.karaoke.box.api.BoxApi;
import cn.calnovo.karaoke.box.api.callback.ErrorReportingCallBack;
import cn.calnovo.karaoke.box.databinding.FragmentFeedbackBinding;
import cn.calnovo.karaoke.box.fragment.base.BaseFragment;
import cn.calnovo.karaoke.box.utils.QrCodeEncoder;

/**
 * Feedback: the QR code of the feedback page that the server gives, to scan with a phone.
 */
public class FeedBackFragment extends BaseFragment<FragmentFeedbackBinding> {

    @Override
    protected FragmentFeedbackBinding inflateBinding(@NonNull LayoutInflater inflater, @Nullable ViewGroup container) {
        return FragmentFeedbackBinding.inflate(inflater, container, false);
    }

    @Override
    protected View getContentView() {
        return getViewBinding().feedbackQr;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        disposables.add(BoxApi.getInstance().getFeedbackQrcode(new ErrorReportingCallBack<CacheResult<String>>() {
            @Override
            public void onSuccess(CacheResult<String> result) {
                if (result == null || result.data == null) return;
                // The bitmap is encoded square, with the layout-params width used for both sides.
                // Its size therefore follows the layout file rather than the measured view.
                int size = getViewBinding().feedbackQr.getLayoutParams().width;
                Glide.with(FeedBackFragment.this)
                        .load(QrCodeEncoder.getInstance().encodeQrCode(result.data, BarcodeFormat.QR_CODE, null, size, size, null))
                        .into(getViewBinding().feedbackQr);
            }
        }));
    }
}
