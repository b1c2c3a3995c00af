/*
 * Binds payment product cards: each card loads a background image with rounded corners, and a
 * recommend badge shows when isRecommend is 1. Manually added products show a bundled image with
 * the pay-card text drawn on top. Glide requests are tied to the fragment while one is held, and
 * otherwise to the adapter's context.
 */
package cn.calnovo.karaoke.box.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import cn.calnovo.karaoke.box.model.net.PaymentBean;
import cn.calnovo.karaoke.box.open.R;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.request.RequestOptions;
import com.calnovo.sdk.util.glide.GlideOptions;

import java.util.List;

import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

import org.byteam.superadapter.SuperAdapter;
import org.byteam.superadapter.SuperViewHolder;

/**
 * 支付适配器
 */

public class PaymentAdapter extends SuperAdapter<PaymentBean.ProductsBean> {
    /**
     * Null when the adapter is built from a Context or after release; it decides which object owns
     * the Glide requests made in onBind.
     */
    private Fragment fragment;

    /**
     * Shared by every bind: corner radius 5 with margin 0.
     */
    private final RequestOptions cornerOptions = GlideOptions.getInstance().createRequestOptions()
            .transform(new RoundedCornersTransformation(5, 0));

    public PaymentAdapter(Context context, List<PaymentBean.ProductsBean> items, int layoutResId) {
        super(context, items, layoutResId);
    }

    public PaymentAdapter(Fragment fragment, List<PaymentBean.ProductsBean> items, int layoutResId) {
        // fragment.getContext() is read once here, and the adapter keeps that context even after
        // release.
        this(fragment.getContext(), items, layoutResId);
        this.fragment = fragment;
    }

    /**
     * Drops the page: rows bound after this load through the adapter's context.
     */
    public void release() {
        fragment = null;
    }

    @Override
    public void onBind(SuperViewHolder viewHolder, int viewType, int layoutPosition, PaymentBean.ProductsBean item) {
        ImageView image = viewHolder.findViewById(R.id.iv_bg);
        ImageView iv_command = viewHolder.findViewById(R.id.iv_command);
        TextView tv_paycard = viewHolder.findViewById(R.id.tv_paycard);
        // Glide.with(fragment) ties each load to the fragment's lifecycle, so its requests stop
        // with the fragment; the else branch repeats the same loads against the adapter's context.
        if (fragment != null) {
            if (!item.isManualAdd()) {
                Glide.with(fragment)
                        .load(item.getAppImg())
                        .priority(Priority.IMMEDIATE)
                        .apply(cornerOptions).into(image);
                tv_paycard.setVisibility(View.GONE);
            } else {
                Glide.with(fragment)
                        .load(R.drawable.paylist_old_vip)
                        .priority(Priority.IMMEDIATE)
                        .apply(cornerOptions).into(image);
                tv_paycard.setVisibility(View.VISIBLE);
                // bringToFront keeps the pay-card text drawn above the background image.
                tv_paycard.bringToFront();
            }
        } else {
            if (!item.isManualAdd()) {
                Glide.with(getContext())
                        .load(item.getAppImg())
                        .priority(Priority.IMMEDIATE)
                        .apply(cornerOptions).into(image);
                tv_paycard.setVisibility(View.GONE);
            } else {
                Glide.with(getContext())
                        .load(R.drawable.paylist_old_vip)
                        .priority(Priority.IMMEDIATE)
                        .apply(cornerOptions).into(image);
                tv_paycard.setVisibility(View.VISIBLE);
                tv_paycard.bringToFront();
            }
        }
        // Badge visibility is set in both cases because holders are reused across products.
        if (item.getIsRecommend() == 1) {
            iv_command.setVisibility(View.VISIBLE);
        } else {
            iv_command.setVisibility(View.GONE);
        }
    }
}
