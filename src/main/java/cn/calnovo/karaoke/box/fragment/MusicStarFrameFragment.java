/*
 * Runs the favourites list nested inside AliMineMusicsFragment. It inflates the frame layout into
 * frameBinding, so every inherited view getter uses the frame's views. Panel visibility and
 * subtitle changes go to listeners set by the parent instead of to local empty or loading layers.
 * Visibility, focus permission and the last focused view are checked against, or handed to, the
 * parent and its menu list, with D-pad left and right linking that menu to this song list.
 */
package cn.calnovo.karaoke.box.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import cn.calnovo.karaoke.box.base.AppSettings;
import cn.calnovo.karaoke.box.databinding.FragmentMineMusicAliBinding;
import cn.calnovo.karaoke.box.databinding.FragmentMusicStarFrameBinding;
import cn.calnovo.karaoke.box.open.R;
import cn.calnovo.karaoke.box.view.WheelFocusListView;
import cn.calnovo.karaoke.box.view.pageside.PageSidebar;

public class MusicStarFrameFragment extends MusicStarFragment {

    private AliMineMusicsFragment.OnPanelVisibleListener visibilityListener;

    private AliMineMusicsFragment.OnTitleChangedListener titleListener;

    /**
     * The parent's menu list, set in onLazyInitView; the base onLockFocusLost uses it as the focus
     * target when the list is empty and the page is hidden.
     */
    WheelFocusListView focusListView;

    @Override
    public void showSongList() {
        super.showSongList();
        if (visibilityListener != null) {
            visibilityListener.onPanelVisible(true, this.getClass().getSimpleName());
        }
    }

    @Override
    public void showEmptyLayer() {
        // No empty layer is shown here; the parent is told the panel has nothing to display.
        if (visibilityListener != null) {
            visibilityListener.onPanelVisible(false, this.getClass().getSimpleName());
        }
    }

    @Override
    protected void setTitle(CharSequence str) {
        super.setTitle(str);
        // Passes both the title and the new subtitle on after the base class has updated the bar.
        if (titleListener != null && frameBinding.topicBar != null) {
            titleListener.onTitleChanged(frameBinding.topicBar.getTitleText(), frameBinding.topicBar.getSubtitleText());
        }
    }

    @Override
    protected View getContentView() {
        return null;
    }

    @Override
    protected boolean isTrackingEnabled() {
        return false;
    }

    @Override
    protected PageSidebar getPageSidebar() {
        return frameBinding.pageSidebar;
    }

    public View getLockTextView() {
        // Returns null when the list has rows, the lock text is disabled, or there is no view; &&
        // binds before ||.
        if (getListView() != null && getListView().getCount() != 0 || !AppSettings.getInstance().isLockTextEnabled() || getView() == null) {
            return null;
        }
        return getView().findViewById(R.id.lockText);
    }

    /**
     * Left empty, so refreshList and onRequestPrepared never hide the frame's fill layer.
     */
    @Override
    public void showLoading() {
    }

    public void setVisibilityListener(AliMineMusicsFragment.OnPanelVisibleListener visibilityListener) {
        this.visibilityListener = visibilityListener;
    }

    public void setTitleListener(AliMineMusicsFragment.OnTitleChangedListener titleListener) {
        this.titleListener = titleListener;
    }

    @Override
    public void onLazyInitView(@Nullable Bundle savedInstanceState) {
        super.onLazyInitView(savedInstanceState);
        Fragment parentFragment = getParentFragment();
        if (parentFragment != null && parentFragment instanceof AliMineMusicsFragment) {
            focusListView = ((FragmentMineMusicAliBinding) ((AliMineMusicsFragment) parentFragment).getViewBinding()).menuList;
            // Right from the menu goes to this song list, and left from the song list returns to
            // the menu.
            focusListView.setNextFocusRightId(frameBinding.songList.getId());
            getSongList().setNextFocusLeftId(focusListView.getId());
        }
    }

    @Override
    public boolean isFocusEnabled() {
        Fragment parentFragment = getParentFragment();
        // Focus may be moved to this page only while the parent's menu list does not hold focus.
        return !(parentFragment != null && parentFragment instanceof AliMineMusicsFragment) ||
                !((FragmentMineMusicAliBinding) ((AliMineMusicsFragment) parentFragment).getViewBinding()).menuList.hasFocus();
    }

    @Override
    public boolean isViewVisible() {
       Fragment parentFragment = getParentFragment();
       if (parentFragment != null && parentFragment instanceof AliMineMusicsFragment) {
           // Counts as visible only while the parent is visible and its active child is this type.
           return parentFragment.isVisible() && ((AliMineMusicsFragment) parentFragment).activeFragment instanceof MusicStarFrameFragment;
        }
       return isVisible();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        frameBinding = FragmentMusicStarFrameBinding.inflate(inflater, container, false);
        frameBinding.pageSidebar.setNestedStyle();
        return frameBinding.getRoot();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Once cleared, the view getters fall back to the base binding.
        frameBinding = null;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        super.onFocusChange(v, hasFocus);
        if (hasFocus) {
            // 将本页聚焦位置保留在父页
            Fragment parentFragment = getParentFragment();
            // Stores the focused view in the parent so the parent can bring focus back here.
            if (parentFragment != null && parentFragment instanceof AliMineMusicsFragment) {
                ((AliMineMusicsFragment) parentFragment).focusedView = getFocusedView();
            }
        }
    }
}
