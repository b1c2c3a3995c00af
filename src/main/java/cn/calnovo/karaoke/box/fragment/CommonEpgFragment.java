/*
 * Shows a single EPG page in a pager. onLazyInitView reads screenId and title from the arguments,
 * wraps an empty EpgPage with that id in a PageBoundWrapper, and gives PageAdapter a one-element
 * wrapper list with this fragment as item and boundary callback. When the wrapper reports a load,
 * onPageLoad asks a HomePresenter for the page. Its answer returns through the EpgCallback
 * methods: only onPageUpdated and onMessage act. onPageUpdated fills the wrapper, loads the
 * background and sets a title if none was given. Tile clicks go to AppSettings' EPG target
 * handling, and every other callback is left empty.
 */
package cn.calnovo.karaoke.box.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.calnovo.epg.PageAdapter;
import com.calnovo.epg.model.BackColorStyle;
import com.calnovo.epg.model.EpgBannerImage;
import com.calnovo.epg.model.EpgListStyle;
import com.calnovo.epg.model.EpgNameGroup;
import com.calnovo.epg.model.EpgPage;
import com.calnovo.epg.view.EpgItemView;
import com.calnovo.epg.view.recyclerview.EpgRecyclerView;
import com.calnovo.epg.wrapper.BoundaryNullHandler;
import com.calnovo.epg.wrapper.PageBoundWrapper;

import java.util.ArrayList;
import java.util.List;

import cn.calnovo.karaoke.box.base.AppSettings;
import cn.calnovo.karaoke.box.databinding.FragmentCommonEpgBinding;
import cn.calnovo.karaoke.box.fragment.base.BaseFragment;
import cn.calnovo.karaoke.box.home.EpgCallback;
import cn.calnovo.karaoke.box.home.HomePresenter;

/**
 * One EPG screen opened by an epgOpen target or a deep link (arguments "screenId" and "title"):
 * its page of tiles under a topic bar, over the page's background. Tile clicks go through the
 * same target handling as on Home.
 */
public class CommonEpgFragment extends BaseFragment<FragmentCommonEpgBinding>
        implements EpgCallback, PageBoundWrapper.EpgItemCallback, BoundaryNullHandler, PageBoundWrapper.PageLoadListener {

    /**
     * PageAdapter takes a list of wrappers, so the single wrapper is held in one.
     */
    private final List<PageBoundWrapper> wrappers = new ArrayList<>();
    private HomePresenter presenter;
    /**
     * The wrapper the adapter draws from; onPageUpdated puts the loaded page into it.
     */
    private PageBoundWrapper wrapper;

    @Override
    protected FragmentCommonEpgBinding inflateBinding(@NonNull LayoutInflater inflater, @Nullable ViewGroup container) {
        return FragmentCommonEpgBinding.inflate(inflater, container, false);
    }

    @Override
    protected View getContentView() {
        return getViewBinding() != null ? getViewBinding().containerViewPager : null;
    }

    @Override
    public void onLazyInitView(@Nullable Bundle savedInstanceState) {
        super.onLazyInitView(savedInstanceState);
        Bundle args = getArguments();
        // With no arguments, screenId and title are null: the topic bar starts blank and
        // onPageLoad skips the missing id.
        String screenId = args != null ? args.getString("screenId") : null;
        String title = args != null ? args.getString("title") : null;
        getViewBinding().topicBar.setTitle(title);
        // The presenter is built before the adapter is set, so it exists by the time onPageLoad
        // can be called.
        presenter = new HomePresenter(this);
        EpgPage page = new EpgPage();
        page.setScreenId(screenId);
        wrapper = new PageBoundWrapper(page);
        wrapper.setPageLoadListener(this);
        wrappers.add(wrapper);
        PageAdapter adapter = new PageAdapter(getContext(), wrappers, this, this);
        getViewBinding().containerViewPager.setAdapter(adapter);
    }

    @Override
    public void onPageLoad(String screenId) {
        // A null or empty screen id is never sent to the presenter, so a screen opened without it
        // stays empty.
        if (!TextUtils.isEmpty(screenId)) {
            presenter.loadPage(screenId, false);
        }
    }

    @Override
    public void onPageUpdated(EpgPage page) {
        // An update that arrives before init or after the view is gone is dropped.
        if (wrapper == null || getViewBinding() == null) return;
        wrapper.setPage(page);
        ImageView background = getViewBinding().backgroundImage;
        // Without a background image URL, the layout's own background is kept.
        if (!TextUtils.isEmpty(page.getBgImage())) {
            Glide.with(this).load(page.getBgImage()).into(background);
        }
        // The title from the arguments wins; the page name fills in only when the bar is still
        // empty.
        if (TextUtils.isEmpty(getViewBinding().topicBar.getTitleText())) {
            getViewBinding().topicBar.setTitle(page.getName());
        }
    }

    @Override
    public void onMessage(String screenId) {
        // Any presenter message is shown as the network-loss notice; the screenId is ignored.
        sendToActivity(getString(cn.calnovo.karaoke.box.open.R.string.network_lose_play_notify));
    }

    @Override
    public void onItemClick(EpgItemView view) {
        if (view.getEpgChild() != null) {
            // A tile without EPG child data does nothing on click.
            AppSettings.getInstance().handleEpgTargetInFragment(view, view.getEpgChild().getData(), this);
        }
    }

    @Override
    public void onPageShown(View magicalView, View focusView, int index) {
        if (focusView != null) focusView.requestFocus();
    }

    @Override
    public boolean onItemLongClick(EpgItemView view) {
        // Returning false leaves long presses unhandled.
        return false;
    }

    // The frame callbacks don't reach this screen: it loads one page, not the home frame.
    @Override
    public void onPagesLoaded() {
    }

    @Override
    public void onBackgroundChanged(String backgroundImage, BackColorStyle backColorStyle) {
    }

    @Override
    public void onEpgPagesLoaded(List<? extends EpgPage> pages) {
    }

    @Override
    public void onPagesLoadFailed() {
    }

    // Tile callbacks that only Home's header and preview player use.
    @Override
    public void onMagicalViewInvisible(View view, int pageIndex) {
    }

    @Override
    public void onMagicalViewVisible(View view, int pageIndex) {
    }

    @Override
    public void onImageGroupChanged(int pageIndex, EpgBannerImage.ImageGroupBean group) {
    }

    @Override
    public void bindRecyclerView(EpgRecyclerView recyclerView, EpgPage.ItemsBean parent) {
    }

    @Override
    public void onNameListShown(int epgNameListStyle, EpgNameGroup epgNameGroup, EpgListStyle epgListStyle, View layout) {
    }

    @Override
    public void onNameGroupChanged(int pageIndex, EpgNameGroup epgNameGroup) {
    }

    @Override
    public void onImageShown(ImageView imageView, int position, int size, String type, int index) {
    }

    @Override
    public void onItemAttached(EpgItemView epgItemView) {
    }

    @Override
    public void onViewRefresh(View view) {
    }

    // A single page has no neighbour to move to.
    @Override
    public void onLeftBoundary(int pageIndex, View view) {
    }

    @Override
    public void onRightBoundary(int pageIndex, View view) {
    }

    @Override
    public void onTopBoundary(int pageIndex, View view) {
    }
}
