/*
 * Shows the ordered-songs queue as one panel of AliMineMusicsFragment. onActivityCreated wires
 * focus, the page-down arrow and focus moves to and from the parent's menu, then calls startList.
 * The presenter then reports back through ListCountListener: prepared shows loading, failed hides
 * it, success lays out the list or the empty notice and the arrow, and a count change sets the
 * parent's title suffix. Subclasses replace startList, listSize and releaseList to show other
 * lists. onDestroyView releases the list before the views go away.
 */
package cn.calnovo.karaoke.box.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.calnovo.karaoke.box.databinding.FragmentPlayListFrameBinding;
import cn.calnovo.karaoke.box.fragment.base.BaseFragment;
import cn.calnovo.karaoke.box.mvp.playlist.ListCountListener;
import cn.calnovo.karaoke.box.open.R;
import cn.calnovo.karaoke.box.songlist.PlayListPresenter;
import cn.calnovo.karaoke.box.view.filllayer.empty.EmptyLayerContent;

import com.calnovo.sdk.view.multiview.FocusStateMultiColumnView;

import java.util.Locale;

/**
 * The ordered-songs queue as a panel of AliMineMusicsFragment: PlayListPresenter fills the list
 * from NormalPlayQueue and keeps it current. PlayHistoryFrameFragment and ActorStarFrameFragment
 * are the same panel over other lists (startList, listSize, releaseList).
 */
public class PlayListFrameFragment extends BaseFragment<FragmentPlayListFrameBinding> implements ListCountListener {
    private PlayListPresenter presenter;

    @Override
    protected FragmentPlayListFrameBinding inflateBinding(@NonNull LayoutInflater inflater, @Nullable ViewGroup container) {
        return FragmentPlayListFrameBinding.inflate(inflater, container, false);
    }

    @Override
    protected View getContentView() {
        // Checks for null because the base may ask for the content view when no binding is
        // present.
        return getViewBinding() == null ? null : getViewBinding().fsmContent;
    }

    @Override
    protected boolean isTrackingEnabled() {
        // Returns false to turn off the base's tracking for this panel.
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        FocusStateMultiColumnView list = getViewBinding().fsmContent;
        // The panel itself listens, so onFocusChange below can record which view holds the focus.
        list.setOnFocusChangeListener(this);
        // The arrow passes the list and 4 to the base's scrollListDown.
        getViewBinding().fragmentDownPageIv.setOnClickListener(v -> scrollListDown(list, 4));
        // Focus is linked only inside AliMineMusicsFragment: right from its menu enters the list,
        // and left from the list goes back to the menu.
        if (getParentFragment() instanceof AliMineMusicsFragment) {
            View menu = ((AliMineMusicsFragment) getParentFragment()).getViewBinding().menuList;
            menu.setNextFocusRightId(list.getId());
            list.setNextFocusLeftId(menu.getId());
        }
        // Called after all the wiring above, so a subclass's presenter gets a list that is already
        // set up.
        startList(list);
    }

    protected void startList(FocusStateMultiColumnView list) {
        presenter = new PlayListPresenter(list, this);
        presenter.reloadSongs();
    }

    protected int listSize() {
        // An empty adapter counts as zero whatever getSongs holds.
        return presenter.isAdapterEmpty() ? 0 : presenter.getSongs().size();
    }

    protected void releaseList() {
        presenter.release();
    }

    @Override
    public void onDestroyView() {
        // Released before super so the presenter stops while its views still exist.
        releaseList();
        super.onDestroyView();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        super.onFocusChange(v, hasFocus);
        // Only a gain of focus is recorded, so the parent keeps the last view of this panel that
        // had the focus.
        if (hasFocus && getParentFragment() instanceof AliMineMusicsFragment) {
            ((AliMineMusicsFragment) getParentFragment()).focusedView = v;
        }
    }

    @Override
    public void onCountChanged(int count) {
        // For example, a count of 12 gives the suffix "(12)" and a count of 0 clears the suffix.
        if (getParentFragment() instanceof AliMineMusicsFragment) {
            ((AliMineMusicsFragment) getParentFragment()).onTitleChanged(null,
                    count > 0 ? String.format(Locale.getDefault(), "(%d)", count) : "");
        }
    }

    @Override
    public void onRequestPrepared(boolean showLoading) {
        // With showLoading false a reload happens without any loading indicator.
        if (showLoading && getViewBinding() != null) {
            getViewBinding().pvLoading.show();
        }
    }

    @Override
    public void onRequestFailed(int code, String msg) {
        if (getViewBinding() != null) {
            // A failure only hides the loading indicator; the list, the notice and the arrow stay
            // as they were.
            getViewBinding().pvLoading.hide();
        }
    }

    /**
     * An empty list shows the empty notice in its place; the page-down arrow shows past 7 songs.
     */
    @Override
    public void onRequestSuccess() {
        // No binding means the answer came after the view was destroyed, so nothing is laid out.
        if (getViewBinding() == null) return;
        getViewBinding().pvLoading.hide();
        int size = listSize();
        boolean empty = size == 0;
        // INVISIBLE rather than GONE keeps the list's space and id while the notice covers it.
        getViewBinding().fsmContent.setVisibility(empty ? View.INVISIBLE : View.VISIBLE);
        if (empty) {
            getViewBinding().ufNotice.setLayerContent(new EmptyLayerContent(0, getString(R.string.empty_nomusic)));
        } else {
            getViewBinding().ufNotice.hide();
        }
        // For example, 8 songs show the arrow and 7 hide it.
        getViewBinding().fragmentDownPageIv.setVisibility(size > 7 ? View.VISIBLE : View.INVISIBLE);
        // The class name tells the parent which panel reported, because subclasses report through
        // this same method.
        if (getParentFragment() instanceof AliMineMusicsFragment) {
            ((AliMineMusicsFragment) getParentFragment()).onPanelVisible(!empty, getClass().getSimpleName());
        }
    }
}
