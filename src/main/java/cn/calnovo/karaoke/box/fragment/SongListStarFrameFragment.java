/*
 * Embeds the song-list grid inside AliMineMusicsFragment. onCreateView inflates its own layout
 * into frameBinding, so every inherited view getter reads that layout, and onDestroyView clears
 * it. When the parent is AliMineMusicsFragment, onLazyInitView takes the parent's menu list and
 * links focus both ways with the grid; configureFocus then relies on that list being set. Instead
 * of using the base class's fill layer, it reports panel visibility and title text to the parent
 * through the two callbacks. The base class recognises it by class name, so it skips moving focus
 * after loading and opens MusicsFromMultiFragment on click.
 */
package cn.calnovo.karaoke.box.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import cn.calnovo.karaoke.box.databinding.FragmentMineMusicAliBinding;
import cn.calnovo.karaoke.box.databinding.FragmentSongListStarFrameBinding;
import cn.calnovo.karaoke.box.view.WheelFocusListView;

/**
 * 歌单列表
 *
 */
public class SongListStarFrameFragment extends SongListStarFragment{

    /**
     * Taken from the parent's binding in onLazyInitView when the parent is
     * AliMineMusicsFragment.
     */
    WheelFocusListView wheelList;

    /**
     * Told true when the grid is shown and false for the empty state, along with this class's
     * simple name; null until setStateCallback.
     */
    private AliMineMusicsFragment.OnPanelVisibleListener stateCallback;
    private AliMineMusicsFragment.OnTitleChangedListener titleCallback;

    private void configureFocus() {
        // The grid takes focus even in touch mode, and right from the parent's menu list lands on
        // it until showNoNetwork redirects that route.
        frameBinding.gridView.setFocusable(true);
        frameBinding.gridView.setFocusableInTouchMode(true);
        wheelList.setNextFocusRightId(frameBinding.gridView.getId());
    }

    @Override public void showLoading() {
        // Unlike the base class, the fill layer is left alone; only the action button is hidden.
        getActionButton().setVisibility(View.GONE);
    }

    @Override protected boolean isTrackingEnabled() {
        return false;
    }

    @Override public void showList() {
        super.showList();
        if(stateCallback != null){
            stateCallback.onPanelVisible(true,getClass().getSimpleName());
        }
    }

    @Override
    public void showNoNetwork() {
        // The parent hides the panel, so right from the menu list now goes to the action button
        // instead of the grid.
        if(stateCallback != null){
            stateCallback.onPanelVisible(false,getClass().getSimpleName());
        }
        getActionButton().setVisibility(View.VISIBLE);
        wheelList.setNextFocusRightId(getActionButton().getId());
    }

    @Override
    protected void updateTitleBar(CharSequence text) {
        super.updateTitleBar(text);
        // Passes both the title and the subtitle text of frameBinding's title bar to the parent.
        if(titleCallback != null && getTitleBar() != null) {
            titleCallback.onTitleChanged(frameBinding.titleBar.getTitleText(), frameBinding.titleBar.getSubtitleText());
        }
    }

    @Override public void onLazyInitView(@Nullable Bundle savedInstanceState) {
        super.onLazyInitView(savedInstanceState);
        Fragment fragment = getParentFragment();
        if(fragment != null && fragment instanceof AliMineMusicsFragment) {
            wheelList = ((FragmentMineMusicAliBinding) ((AliMineMusicsFragment) fragment).getViewBinding()).menuList;
            getGridView().setNextFocusLeftId(wheelList.getId());
        }
        configureFocus();
    }

    public void setStateCallback(AliMineMusicsFragment.OnPanelVisibleListener listener){
        this.stateCallback = listener;
    }

    public void setTitleCallback(AliMineMusicsFragment.OnTitleChangedListener listener) {
        this.titleCallback = listener;
    }

    @Nullable @Override public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        frameBinding = FragmentSongListStarFrameBinding.inflate(inflater, container, false);
        // The nested style is set on the sidebar before the view is returned.
        frameBinding.sidebar.setNestedStyle();
        return frameBinding.getRoot();
    }

    @Override public void onDestroy() {
        super.onDestroy();
    }

    @Override public void onDestroyView() {
        super.onDestroyView();
        // Cleared with the view, so the getters fall back to getViewBinding().
        frameBinding = null;
    }

    @Override public void onFocusChange(View view, boolean hasFocus) {
        super.onFocusChange(view, hasFocus);
        // On focus gain, the parent's focusedView is set to what getFocusedView returns.
        if(hasFocus){
            Fragment fragment = getParentFragment();
            if(fragment != null && fragment instanceof AliMineMusicsFragment){
                ((AliMineMusicsFragment)fragment).focusedView = getFocusedView();
            }
        }
    }

    @Override
    protected View getContentView() {
        return null;
    }
}
