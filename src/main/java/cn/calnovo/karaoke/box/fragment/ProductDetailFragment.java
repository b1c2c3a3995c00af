/*
 * Shows one goods detail page from four string arguments. onViewCreated shows the TITLE argument,
 * builds a ProductDetailRequester with this page as its RefreshUiListener, calls the model's
 * onCreateView, and then asks for the detail by namespace, type and id. The requester's answers
 * come back as refreshDetailInfo for the title, refreshDetailContent for the text and the optional
 * video, and showLoadFailed for a failure. onDestroyView calls the model's onDestroy before the
 * view goes away.
 */
package cn.calnovo.karaoke.box.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.calnovo.karaoke.box.databinding.FragmentProductDetailBinding;
import cn.calnovo.karaoke.box.fragment.base.BaseFragment;
import cn.calnovo.karaoke.box.model.net.ProductDetailBean;
import cn.calnovo.karaoke.box.open.R;
import cn.calnovo.karaoke.box.presenter.productdetail.ProductDetailRequester;
import cn.calnovo.karaoke.box.presenter.productdetail.listener.RefreshUiListener;

/**
 * The goods (product) detail page, opened with TITLE, MESSAGE_NS, MESSAGE_TYPE and MESSAGE_ID:
 * loads the detail through ProductDetailRequester and shows its name, description and preview
 * video (ProductDetailMediaPlayerFragment).
 */
public class ProductDetailFragment extends BaseFragment<FragmentProductDetailBinding> implements RefreshUiListener {
    private ProductDetailRequester requester;
    /**
     * Created only when a detail brings a video url, then kept and reused for later details.
     */
    private ProductDetailMediaPlayerFragment playerFragment;

    @Override
    protected FragmentProductDetailBinding inflateBinding(@NonNull LayoutInflater inflater, @Nullable ViewGroup container) {
        return FragmentProductDetailBinding.inflate(inflater, container, false);
    }

    @Override
    protected View getContentView() {
        return getViewBinding().productDetailTitle;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // With no arguments, every value below falls back to "", so the request is still sent.
        Bundle args = getArguments() == null ? new Bundle() : getArguments();
        getViewBinding().productDetailTitle.setText(args.getString("TITLE", ""));
        requester = new ProductDetailRequester(this);
        // Called before requestDetails, so the model is prepared before any answer can come back.
        requester.getModel().onCreateView();
        requester.requestDetails(args.getString("MESSAGE_NS", ""), args.getString("MESSAGE_TYPE", ""), args.getString("MESSAGE_ID", ""));
    }

    @Override
    public void refreshDetailInfo(ProductDetailBean result) {
        // An empty title keeps the one passed in TITLE.
        if (!TextUtils.isEmpty(result.title)) {
            getViewBinding().productDetailTitle.setText(result.title);
        }
    }

    @Override
    public void refreshDetailContent(ProductDetailBean result) {
        getViewBinding().productDetailContent.setText(result.content);
        // Without a video url only the text is shown and no player is created.
        if (TextUtils.isEmpty(result.videoUrl)) return;
        if (playerFragment == null) {
            playerFragment = new ProductDetailMediaPlayerFragment();
            // commitNow attaches the player at once, so playVideo on the next line runs on an
            // added fragment.
            getChildFragmentManager().beginTransaction().add(R.id.product_detail_player, playerFragment).commitNow();
        }
        playerFragment.playVideo(result.videoUrl, true);
    }

    @Override
    public void showLoadFailed() {
        // A failure replaces the content text with the load-failed message; the title stays as it
        // was.
        getViewBinding().productDetailContent.setText(R.string.product_detail_load_failed);
    }

    @Override
    public void onDestroyView() {
        // Checked because requester is null if the view is destroyed before onViewCreated set it.
        if (requester != null) {
            requester.getModel().onDestroy();
        }
        super.onDestroyView();
    }
}
