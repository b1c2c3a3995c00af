package cn.calnovo.karaoke.box.fragment;

import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

import com.orhanobut.logger.Logger;
import cn.calnovo.karaoke.box.adapter.FocusStateAdapter;
import cn.calnovo.karaoke.box.base.AppSettings;
import cn.calnovo.karaoke.box.storage.PreferenceStore;
import cn.calnovo.karaoke.box.consts.Preference;
import cn.calnovo.karaoke.box.databinding.FragmentHomeBinding;
import cn.calnovo.karaoke.box.fragment.base.BaseFragment;
import cn.calnovo.karaoke.box.model.event.EventPushEnableChange;
import cn.calnovo.karaoke.box.model.net.HomeTabNav;
import cn.calnovo.karaoke.box.model.net.UserBean;
import cn.calnovo.karaoke.box.model.proxy.ProxyProperty;
import cn.calnovo.karaoke.box.model.proxy.SocketProxyProperty;
import cn.calnovo.karaoke.box.open.R;
import cn.calnovo.karaoke.box.home.EpgCallback;
import cn.calnovo.karaoke.box.home.HomePresenter;
import cn.calnovo.karaoke.box.utils.APPUtils;
import cn.calnovo.karaoke.box.utils.DeviceInfo;
import cn.calnovo.karaoke.box.utils.TimeUtils;
import cn.calnovo.karaoke.box.utils.UserInfoManager;
import com.bumptech.glide.Glide;
import com.calnovo.epg.PageAdapter;
import com.calnovo.epg.model.EpgPage;
import com.calnovo.epg.view.EpgItemView;
import com.calnovo.epg.view.recyclerview.EpgRecyclerView;
import com.calnovo.epg.wrapper.BoundaryNullHandler;
import com.calnovo.epg.wrapper.LocalApkPageWrapper;
import com.calnovo.epg.wrapper.PageBoundWrapper;
import com.calnovo.sdk.push.MPushAgent;
import com.calnovo.sdk.view.bomb.BoundaryLessLayout;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.List;

public class HomeFragment extends BaseFragment<FragmentHomeBinding> implements
        RadioGroup.OnCheckedChangeListener,
        PageBoundWrapper.EpgItemCallback,
        BoundaryNullHandler,
        EpgItemView.ViewForbidFocusListener,
        PageBoundWrapper.PageLoadListener,
        EpgCallback {
    /**
     * Indexed by pager position, like pages.
     */
    List<PageBoundWrapper> pageWrappers;
    PageAdapter pageAdapter;
    private View focusedTitleView;
    private EpgPage focusedPage;
    private View placeholderView;
    private View rootView;
    private HomePresenter presenter;
    /**
     * focusLocked, pendingIndex, animated and loadingPending together pin focus to one page until
     * it can be focused.
     */
    private boolean focusLocked = false;
    private int pendingIndex = -1;
    private boolean animated = true;

    private boolean loadingPending = false;
    private boolean loadFailed;
    private String screenId;

    private final List<EpgPage> pages = new ArrayList<>();
    private final List<PendingTask> pendingTasks = new ArrayList<>();
    private boolean busy = false;

    /**
     * A missing user or an empty uuid hides the welcome view.
     */
    private void updateUserInfo() {
        UserBean user = UserInfoManager.getInstance().getUser();
        if (user != null && !user.uuid.equals("")) {
            getViewBinding().welcomeView.setUserBean(user);
        } else {
            getViewBinding().welcomeView.setVisibility(View.GONE);
        }
    }

    /**
     * The image is cleared even if Glide throws, because the exception is only logged.
     */
    private void clearBackgroundImage() {
        if (getViewBinding() != null && getViewBinding().contentBackgroundImage != null) {
            try {
                Glide.with(this).clear(getViewBinding().contentBackgroundImage);
            } catch (Exception e) {
                Logger.d(e.toString());
            }
            getViewBinding().contentBackgroundImage.setImageDrawable(null);
            getViewBinding().contentBackgroundImage.setBackground(null);
        }
    }

    /**
     * Only handles left and right moves from an EpgRecyclerView inside the current page's boundary
     * layout. Anything else returns false so the default focus search runs.
     */
    private boolean moveFocusToNeighbor(@Nullable View currentFocus, int direction) {
        if (!(currentFocus instanceof EpgRecyclerView) || (direction != View.FOCUS_LEFT && direction != View.FOCUS_RIGHT) || getViewBinding() == null || getViewBinding().contentViewPager == null || pageWrappers == null) {
            return false;
        }
        int currentPosition = getViewBinding().contentViewPager.getCurrentItem();
        if (currentPosition < 0 || currentPosition >= pageWrappers.size()) {
            return false;
        }

        PageBoundWrapper wrapper = pageWrappers.get(currentPosition);
        BoundaryLessLayout rootView = wrapper != null ? wrapper.getBoundaryLayout() : null;
        if (rootView == null || !isDescendantOf(currentFocus, rootView)) {
            return false;
        }

        View neighbor = findNextFocusInLayout(rootView, currentFocus, direction);

        if (neighbor == null) {
            return false;
        }

        // The wrapper records the target before requestFocus, so its focus callbacks see the new
        // view.
        if (wrapper != null) {
            wrapper.setFocusedView(neighbor);
            wrapper.onBoundaryFocus(true);
        }
        // requestFocus can return false for a view that already holds focus, so isFocused also
        // counts as success.
        if (neighbor.requestFocus() || neighbor.isFocused()) {
            setFocusedView(neighbor);
            dispatchFocusChanged(neighbor);
            refreshFocusLinks(currentPosition);

            return true;
        }
        return false;
    }

    private boolean handlePageKeyEvent(@Nullable View currentView, int keyCode) {
        if (getViewBinding() == null || getViewBinding().contentViewPager == null) {
            return false;
        }
        // Key events are handled here only while focus is locked on pendingIndex and that index is
        // still the pager's current item; otherwise the key falls through to normal handling.
        if (!(focusLocked && pendingIndex >= 0 && pendingIndex < pageWrappers.size() && pendingIndex == getViewBinding().contentViewPager.getCurrentItem())) {
            return false;
        }
        // While the locked page is still loading, the key is consumed so focus cannot wander
        // before the page can take it.
        if (loadingPending) {

            return true;
        }
        PageBoundWrapper wrapper = pageWrappers.get(pendingIndex);
        if (!isViewInWrapper(currentView, wrapper)) {
            return false;
        }

        showPageWithView(pendingIndex, this.animated, currentView);
        return true;
    }

    private boolean handleListNavigation(@Nullable View currentView, int keyCode) {
        if (!(currentView instanceof EpgRecyclerView)) {
            return false;
        }
        EpgRecyclerView recyclerView = (EpgRecyclerView) currentView;
        if (recyclerView.getAdapter() == null || recyclerView.getAdapter().getCount() <= 0) {
            return false;
        }
        // With no selected row, the first visible row is the starting point. For example, with 5
        // rows, selected row 4 and DOWN, the target is 5, out of range, so false is returned and
        // the key passes on.
        int targetPosition = recyclerView.getSelectedItemPosition();
        if (targetPosition < 0) {
            targetPosition = recyclerView.getFirstVisiblePosition();
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            targetPosition--;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            targetPosition++;
        }
        if (targetPosition < 0 || targetPosition >= recyclerView.getAdapter().getCount()) {
            return false;
        }

        recyclerView.setSelection(targetPosition);
        refocusRecyclerItem(recyclerView, targetPosition);
        return true;
    }

    private void retryFocusPage(int position, boolean animate, int retryCount) {
        if (getViewBinding() == null || getViewBinding().contentViewPager == null) {
            return;
        }
        // The retry is dropped if the user changed page or the lock was released meanwhile.
        if (getViewBinding().contentViewPager.getCurrentItem() != position || !focusLocked || pendingIndex != position) {
            return;
        }
        showPage(position, animate, retryCount + 1, null);
    }

    private void onClick(View view) {
        Class viewClazz = null;
        switch (view.getId()) {
            case R.id.fragment_maintitle_minelay: {
                // User types 1 and 4 open PaymentFragment; all others open MineFragment.
                int userType = DeviceInfo.getInstance().getUserType();
                if (userType != 1 && userType != 4) {
                    viewClazz = MineFragment.class;
                } else {
                    viewClazz = PaymentFragment.class;
                }
                break;
            }
            case R.id.fragment_maintitle_search:
                viewClazz = MusicSearchFragment.class;
                break;

            case R.id.fragment_maintitle_setlay:
                viewClazz = SettingsFragment.class;
                break;
            case R.id.fragment_maintitle_songchoose:
                viewClazz = PlayListFragment.class;
                break;
            // Only hides the overlay and opens no fragment.
            case R.id.fragment_maintitle_phone:
                hideActivityOverlay();
                break;
            case R.id.headerVIPLayout:
                startFragmentWithArgs(PaymentFragment.class, new Bundle());
                break;
        }
        if (viewClazz != null) {
            startFragment(viewClazz);
        }
    }

    /**
     * Checks isAdded before Glide.with(this) and clears only the Glide request; the drawable is
     * left in place.
     */
    private void clearCoverImage() {
        if (!isAdded() || getViewBinding() == null ) {
            return;
        }
        if (getViewBinding().contentBackgroundImage == null) {
            return;
        }
        try {
            Glide.with(this).clear(getViewBinding().contentBackgroundImage);
        } catch (Exception e) {
            Logger.d(e.toString());
        }
    }

    /**
     * Retries stop once retryCount reaches 6 or while busy; each attempt is delayed 50 ms.
     */
    private boolean postFocusRetry(int position, @Nullable View currentView, int retryCount) {
        if (retryCount >= 6) {
            return false;
        }
        if (busy) {
            return false;
        }
        if (getViewBinding() == null || getViewBinding().contentViewPager == null) {
            return false;
        }
        postDelayedTask(getViewBinding().contentViewPager, () -> focusItemAfter(position, currentView, retryCount), 50);
        return true;
    }

    private void postNamedRetry(String type, int retryCount) {
        if (retryCount >= 6 || getViewBinding() == null || getViewBinding().contentViewPager == null) {
            return;
        }

        postDelayedTask(getViewBinding().contentViewPager, () -> retryNamedFocus(type, retryCount), 80);
    }

    private void releaseAdapter() {
        PageAdapter adapter = pageAdapter;
        if (adapter == null) {
            return;
        }
        try {
            adapter.release();
        } catch (Exception e) {
            Logger.d(e.toString());
        }
    }

    /**
     * Returns true at the first and last page too, so left and right at the ends are consumed
     * rather than leaving the tab strip.
     */
    private boolean moveTab(boolean forward) {
        if (getViewBinding() != null) {
            List<PageBoundWrapper> wrappers = this.pageWrappers;
            if (wrappers != null && !wrappers.isEmpty()) {
                int currentPosition = getViewBinding().contentViewPager.getCurrentItem();
                if (!hasTabs(currentPosition)) {
                    return false;
                }
                int step = forward ? 1 : -1;
                // Move inside the sub tabs first, then over to the neighbouring page
                if (moveFocusInTab(currentPosition, step, false)) {
                    return true;
                }
                int nextPosition = currentPosition + step;
                if (nextPosition >= 0 && nextPosition < this.pageWrappers.size()) {
                    resetTabPosition(nextPosition, forward);
                    focusTab(nextPosition);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Only the "localApk" namespace gets its own wrapper type. getNs() must not return null, since
     * a switch on a null String throws NullPointerException.
     */
    private PageBoundWrapper createWrapper(EpgPage data) {
        String ns = data.getNs();
        PageBoundWrapper wrapper;
        switch (ns) {
            case "localApk":
                wrapper = new LocalApkPageWrapper(data);
                break;
            default:
                wrapper = new PageBoundWrapper(data);
                break;
        }
        wrapper.setFocusChangeListener(this);
        wrapper.setBoundaryViewListener(this);
        wrapper.setPageLoadListener(this);
        return wrapper;
    }

    /**
     * Reads screenId from the "data" JSON object nested inside the "data" argument. If the bundle,
     * string or inner object is missing, screenId keeps its value; malformed JSON throws.
     */
    private void parseArguments() throws Exception {
        Bundle bundle = getArguments();
        if (bundle != null) {
            String dataString = bundle.getString("data");
            if (!TextUtils.isEmpty(dataString)) {
                JSONObject jsonObject = new JSONObject(dataString);
                jsonObject = jsonObject.D("data");
                if (jsonObject != null) {
                    screenId = jsonObject.H("screenId");
                }
            }
        }
    }

    /**
     * An existing view is refocused; otherwise the item focus is tried again with retryCount + 1.
     */
    private void checkAndRetryFocus(int position, int retryCount) {
        if (getViewBinding() == null || getViewBinding().contentViewPager == null || getViewBinding().rootLayout == null) {
            return;
        }
        if (position != getViewBinding().contentViewPager.getCurrentItem()) {
            return;
        }
        if (!hasTabs(position)) {
            return;
        }
        if (hasViewAt(position)) {
            refocusPage(position);
        } else {
            focusPageItem(position, retryCount + 1);
        }
    }

    /**
     * Never acts in touch mode. A successful focus releases the lock and restores the title
     * styling.
     */
    private boolean focusCurrentPage(int position, boolean animate) {
        if (getViewBinding() == null || getViewBinding().rootLayout == null || getViewBinding().rootLayout.isInTouchMode()) {
            return false;
        }
        if (pageWrappers == null || position < 0 || position >= pageWrappers.size()) {
            return false;
        }
        PageBoundWrapper wrapper = pageWrappers.get(position);
        View targetView = findFocusView(wrapper, animate);
        if (targetView != null && isViewFocusable(targetView)) {
            if (wrapper != null) {
                wrapper.setFocusedView(targetView);
                wrapper.onBoundaryFocus(true);
            }
            if (targetView.requestFocus() || targetView.isFocused()) {
                setFocusedView(targetView);
                dispatchFocusChanged(targetView);
                resetFocusState();
                clearFocusedView();
                refreshFocusLinks(position);
                return true;
            }
        }
        // Evaluated before focusPage, which can reset the lock and change what hasFocusedPage
        // would report.
        boolean handled = hasFocusedPage();
        focusPage(position, animate);
        return handled;
    }

    /**
     * Focuses a page once its boundary layout exists and is not loading; a locked page that is
     * still loading is retried instead.
     */
    private void showPage(int position, boolean animate, int retryCount, @Nullable View currentView) {
        if (getViewBinding() != null && position >= 0 && position < this.pageWrappers.size()) {
            // A locked page waiting on a load only tries its current item here; resumePendingFocus
            // finishes the job when loading ends.
            if (loadingPending && focusLocked && pendingIndex == position) {
                hasFocusedPage();
                return;
            }
            PageBoundWrapper wrapper = pageWrappers.get(position);
            if (wrapper != null && wrapper.getBoundaryLayout() != null && !wrapper.isLoading()) {
                // The lock state is captured when the task is posted, so the runnable sees it as
                // it was at that moment.
                boolean lockPage = focusLocked;
                wrapper.getBoundaryLayout().post(() -> applyPageFocus(position, lockPage, animate, currentView, retryCount));
                return;
            }
            if (focusLocked && pendingIndex == position) {
                hasFocusedPage();
            } else if (wrapper != null) {
                wrapper.onBoundaryFocus(true);
            }
            // A still-loading locked page is polled every 50 ms, giving up once retryCount reaches
            // 6.
            if (focusLocked && pendingIndex == position) {
                postPageRetry(position, animate, retryCount);
            } else {
                clearFocusedView();
            }
            return;
        }
        // Without a binding or with a position outside pageWrappers, the lock is dropped and title
        // highlighting is restored.
        resetFocusState();
        clearFocusedView();
    }

    private void clearPendingTasks() {
        // Iterates over a copy, and each callback is removed from the same view it was posted on.
        for (PendingTask task : new ArrayList<>(pendingTasks)) {
            View view = task.view;
            if (view != null) {
                view.removeCallbacks(task.action);
            }
        }
        pendingTasks.clear();
    }

    /**
     * The focus view is posted first. A click on the already selected sub tab only refreshes
     * focus; another tab is selected in the direction given by i > index.
     */
    private void handleSubTitleChecked(RadioButton button, int checkedId) {
        postFocusView(button);
        final int position = getViewBinding().contentViewPager.getCurrentItem();
        final List<HomeTabNav> subTitles = getSubTabNavsAt(position);
        if (subTitles == null || subTitles.isEmpty()) {
            return;
        }
        int index = getSubTabIndex(position);
        for (int i = 0; i < getViewBinding().subTitleRadioGroup.getChildCount(); i++) {
            // Radio children beyond the number of sub-tab entries are ignored.
            if (getViewBinding().subTitleRadioGroup.getChildAt(i).getId() == checkedId && i < subTitles.size()) {
                if (index == i) {
                    refreshFocusLinks(position);
                    if (focusLocked && pendingIndex == position) {
                        focusPage(position, animated);
                        return;
                    }
                    if (isPendingFocusView(button)) {
                        requestFocusPage(position);
                        return;
                    }
                    if (getViewBinding() != null && getViewBinding().subTitleRadioGroup != null) {
                        getViewBinding().subTitleRadioGroup.post(() -> handlePageChange(position));
                    }
                    return;
                }
                selectSubTab(position, i, i > index, true);
                return;
            }
        }
    }

    private void showPageWithView(int position, boolean animate, @Nullable View currentView) {
        showPage(position, animate, 0, currentView);
    }

    private void focusPage(int position, boolean animate) {
        showPage(position, animate, 0, null);
    }

    private void postPageRetry(int position, boolean animate, int retryCount) {
        if (retryCount >= 6 || getViewBinding() == null || getViewBinding().contentViewPager == null) {
            return;
        }
        if (!focusLocked || pendingIndex != position) {
            return;
        }
        postDelayedTask(getViewBinding().contentViewPager, () -> retryFocusPage(position, animate, retryCount), 50);
    }

    /**
     * Runs only when the pending load belongs to the locked page and that page is still showing.
     */
    private void resumePendingFocus(int position, boolean animated) {
        if (getViewBinding() == null || getViewBinding().contentViewPager == null) {
            return;
        }
        if (!loadingPending) {
            return;
        }
        if (!focusLocked || pendingIndex != position) {
            return;
        }
        if (getViewBinding().contentViewPager.getCurrentItem() != position) {
            return;
        }
        // Cleared before focusPage, otherwise showPage would hit its loading-pending early return
        // and never focus.
        loadingPending = false;
        focusPage(position, animated);
    }

    /**
     * These four fields make up the focus lock and are always cleared together, with the
     * placeholder also made unfocusable.
     */
    private void resetFocusState() {
        focusLocked = false;
        pendingIndex = -1;
        animated = true;
        loadingPending = false;
        disableFocusOnPlaceholder();
    }

    /**
     * Strict comparison, so edges that only touch do not overlap: [0,100) and [100,200) give
     * false.
     */
    private boolean isHorizontalOverlap(Rect rect, Rect other) {
        return rect.left < other.right && other.left < rect.right;
    }

    private void clearItemFocusState(@NonNull View view) {
        if (view instanceof EpgItemView) {
            clearBorderFocus((EpgItemView) view);
        } else if (view instanceof EpgRecyclerView) {
            ListView listView = (EpgRecyclerView) view;
            if (listView.getAdapter() instanceof FocusStateAdapter) {
                ((FocusStateAdapter) listView.getAdapter()).setFocusState(Boolean.FALSE);
            }
        }
    }

    private boolean hasTabs(int position) {
        boolean result = false;
        if (position >= 0 && position < pages.size()) {
            List<HomeTabNav> tabs = getTabNavs(pages.get(position));
            if (tabs != null && !tabs.isEmpty()) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Styling is restored with focusedPage before both fields are cleared, so the order matters.
     */
    private void clearFocusedView() {
        View view = this.focusedTitleView;
        if (view != null) {
            styleTitleButton(view, focusedPage);
            this.focusedTitleView.refreshDrawableState();
            this.focusedTitleView.invalidate();
        }
        this.focusedTitleView = null;
        focusedPage = null;
    }

    private void removePlaceholder() {
        View view = this.placeholderView;
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) this.placeholderView.getParent()).removeView(this.placeholderView);
        }
        this.placeholderView = null;
    }

    /**
     * True only if focusSearch finds a different focusable view inside the same page layout, other
     * than the layout itself, lined up with the current one for this direction.
     */
    private boolean canMoveFocusWithin(@Nullable View view, int direction, int position) {
        boolean result = false;
        if (view != null) {
            List<PageBoundWrapper> wrappers = this.pageWrappers;
            if (wrappers != null && position >= 0 && position < wrappers.size()) {
                PageBoundWrapper wrapper = this.pageWrappers.get(position);
                View next = null;
                BoundaryLessLayout layout = wrapper != null ? wrapper.getBoundaryLayout() : null;
                if (layout != null && isDescendantOf(view, layout)) {
                    try {
                        next = view.focusSearch(direction);
                    } catch (Exception e) {
                        Logger.d(e.toString());
                    }
                    if (next != null && next != view && next != layout && isDescendantOf(next, layout) && isViewFocusable(next)
                            && isFocusAligned(view, next, direction, layout)) {
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Short-circuits, so focusCurrentItem is only called while focus is locked.
     */
    private boolean hasFocusedPage() {
        return focusLocked && focusCurrentItem();
    }

    private void disableFocusOnPlaceholder() {
        View view = this.placeholderView;
        if (view != null) {
            view.setFocusable(false);
            this.placeholderView.setFocusableInTouchMode(false);
        }
    }

    /**
     * Checks again after 80 ms, only while the page has tabs.
     */
    private void postTabCheck(int position, int retryCount) {
        if (getViewBinding() == null || getViewBinding().contentViewPager == null) {
            return;
        }
        if (!hasTabs(position)) {
            return;
        }
        postDelayedTask(getViewBinding().contentViewPager, () -> scheduleFocusCheck(position, retryCount), 80);
    }

    /**
     * Gives up if the pager moved on, the page has no tabs or a view already exists.
     */
    private void scheduleFocusCheck(int position, int retryCount) {
        if (getViewBinding() == null || getViewBinding().contentViewPager == null) {
            return;
        }
        if (position != getViewBinding().contentViewPager.getCurrentItem()) {
            return;
        }
        if (!hasTabs(position)) {
            return;
        }
        if (hasViewAt(position)) {
            return;
        }
        focusPageItem(position, retryCount + 1);
    }

    /**
     * Same cap of 6 as the other retries, checked 50 ms later against the then-current item.
     */
    private boolean postTabRetry(int position, int retryCount) {
        if (retryCount >= 6) {
            return false;
        }
        if (getViewBinding() == null || getViewBinding().contentViewPager == null || getViewBinding().rootLayout == null) {
            return false;
        }
        if (position != getViewBinding().contentViewPager.getCurrentItem()) {
            return false;
        }
        if (!hasTabs(position)) {
            return false;
        }
        postDelayedTask(getViewBinding().contentViewPager, () -> checkAndRetryFocus(position, retryCount), 50);
        return true;
    }

    private void retryNamedFocus(String type, int retryCount) {
        handleKeyNavigation(type, retryCount);
    }

    /**
     * Keeps the view with its runnable, because removeCallbacks must be called on the view that
     * posted it.
     */
    private static class PendingTask {
        final View view;
        final Runnable action;

        PendingTask(View view, Runnable action) {
            this.view = view;
            this.action = action;
        }
    }

    /**
     * Returns the text "null", not a null reference, when there is no wrapper or page.
     */
    private String currentScreenId(PageBoundWrapper wrapper) {
        return wrapper != null && wrapper.getPage() != null ? wrapper.getPage().getScreenId() : "null";
    }

    /**
     * A page with no items is loaded by screenId; otherwise the wrapper is filled from what it
     * already holds.
     */
    private void refreshWrapperPage(PageBoundWrapper wrapper, EpgPage page) {
        if (wrapper == null || page == null || TextUtils.isEmpty(page.getScreenId())) {
            return;
        }
        EpgPage current = wrapper.getPage();
        if (current == null || current.getItems() == null || current.getItems().isEmpty()) {
            presenter.loadPage(page.getScreenId(), false);
        } else {
            fillWrapper(wrapper);
        }
    }

    private void onLoadError(Exception e) {
        this.loadFailed = false;
        e.printStackTrace();
        Logger.d("riri ------------- " + e.toString());
        handleNetworkLost();
    }

    private void initViews() {
        try {
            // A parse failure is only printed; setup continues with the previous screenId.
            parseArguments();
        } catch (Exception e) {
            e.printStackTrace();
        }
        updateGrayMode(0);
        getViewBinding().titleRadioGroup.setOnCheckedChangeListener(this);
        getViewBinding().subTitleRadioGroup.setOnCheckedChangeListener(this);
        initPager();
        eventUpdatePushStatus(new EventPushEnableChange(APPUtils.isPushEnabled()));
        getViewBinding().header.attach(this);
        getViewBinding().header.setItemOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HomeFragment.this.onClick(view);
            }
        });
        // A disabled device opens DeviceDisableFragment and skips the expiry dialog, user info and
        // the QR reset.
        if (!APPUtils.isDeviceEnabled(getContext())) {
            startFragment(DeviceDisableFragment.class);
        } else {
            showExpireDialog();
            updateUserInfo();
            // The hidden full player QR setting only lasts for the day it was set
            if (PreferenceStore.getInstance().getString(Preference.HIDE_FULL_PLAYER_QR, "0").equals("1")) {
                // Both keys are set back to "0" whenever the stored date is not today's yyyyMMdd
                // value.
                if (!TimeUtils.getInstance().format("yyyyMMdd").equals(PreferenceStore.getInstance().getString(Preference.HIDE_FULL_PLAYER_QR_DATE, "0"))) {
                    PreferenceStore.getInstance().putString(Preference.HIDE_FULL_PLAYER_QR, "0");
                    PreferenceStore.getInstance().putString(Preference.HIDE_FULL_PLAYER_QR_DATE, "0");
                }
            }
        }
    }

    /**
     * Null or empty data goes to the network-lost path and keeps the current pages. Otherwise
     * everything is reset and rebuilt in order, with focus remembered for each index before its
     * page is added.
     */
    private synchronized void updatePages(List<EpgPage> data) {
        if (data != null && data.size() != 0) {
            reset();
            for (int pageIndex = 0; pageIndex < data.size(); pageIndex++) {
                EpgPage page = data.get(pageIndex);
                rememberFocus(pageIndex, page);
                addPage(page);
            }
            refreshViews();
            return;
        }
        handleNetworkLost();
    }

    /**
     * Push starts only when enabled and a device serial exists. Each proxy is built only when its
     * host is set; otherwise null is passed.
     */
    private void initPush() {
        if (!APPUtils.isPushEnabled()) {
            return;
        }
        String sn = DeviceInfo.getInstance().getDeviceSn();
        if (TextUtils.isEmpty(sn)) {
            return;
        }
        String appkey = DeviceInfo.getInstance().getAppKey();
        Proxy socketProxy = null, httpProxy = null;
        if (!TextUtils.isEmpty(ProxyProperty.getHost())) {
            httpProxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(ProxyProperty.getHost(), ProxyProperty.getPort()));
        }
        if (!TextUtils.isEmpty(SocketProxyProperty.getHost())) {
            socketProxy = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(SocketProxyProperty.getHost(), SocketProxyProperty.getPort()));
        }
        MPushAgent.getInstance((getBaseActivity())).init(AppSettings.getInstance().getAllocUrl(), appkey, sn, sn, APPUtils.getAppVersion(), httpProxy, socketProxy);
        MPushAgent.getInstance((getBaseActivity())).startPush();
    }

    /**
     * Centres the child in the scroller: left 300, width 100 and scroller width 400 give 350 - 200
     * = 150.
     */
    private void scrollToCenter(View view) {
        getViewBinding().subTitleScrollView.smoothScrollTo(view.getLeft() + view.getWidth() / 2 - getViewBinding().subTitleScrollView.getWidth() / 2, 0);
    }

}
