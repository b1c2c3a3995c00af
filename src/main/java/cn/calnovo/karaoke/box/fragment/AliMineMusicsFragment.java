package cn.calnovo.karaoke.box.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import cn.calnovo.karaoke.box.base.AppSettings;
import cn.calnovo.karaoke.box.databinding.FragmentMineMusicAliBinding;
import cn.calnovo.karaoke.box.fragment.base.BaseFragment;
import cn.calnovo.karaoke.box.open.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * "My songs": a left menu of panels (ordered songs, history, favourite songs, singers and song
 * lists, as AppSettings' fragment titles list them) and the chosen panel beside it. The panels
 * report their title and whether they show anything through the two listeners below.
 */
public class AliMineMusicsFragment extends BaseFragment<FragmentMineMusicAliBinding> {

    public interface OnPanelVisibleListener {
        void onPanelVisible(boolean visible, String panelName);
    }

    public interface OnTitleChangedListener {
        void onTitleChanged(CharSequence title, CharSequence subtitle);
    }

    /** The panel shown now. */
    public Fragment activeFragment;
    /** The view that last held focus in the active panel; focus comes back to it. */
    public View focusedView;

    private final List<String> panelClasses = new ArrayList<>();
    private final List<String> panelTitles = new ArrayList<>();
    private String panelTitle;

    @Override
    protected FragmentMineMusicAliBinding inflateBinding(@NonNull LayoutInflater inflater, @Nullable ViewGroup container) {
        return FragmentMineMusicAliBinding.inflate(inflater, container, false);
    }

    @Override
    protected View getContentView() {
        if (focusedView != null && focusedView.isShown()) {
            return focusedView;
        }
        return getViewBinding() == null ? null : getViewBinding().menuList;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        for (Map.Entry<String, Integer> entry : AppSettings.getInstance().getFragmentTitles().entrySet()) {
            panelClasses.add(entry.getKey());
            panelTitles.add(getString(entry.getValue()));
        }
        getViewBinding().menuList.setAdapter(new ArrayAdapter<>(getContext(), R.layout.item_menu, R.id.tv_menu_name, panelTitles));
        getViewBinding().menuList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                showPanel(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        getViewBinding().menuList.setOnItemClickListener((parent, view, position, id) -> showPanel(position));
        showPanel(0);
    }

    private void showPanel(int position) {
        if (position < 0 || position >= panelClasses.size()) return;
        String className = panelClasses.get(position);
        if (activeFragment != null && activeFragment.getClass().getName().equals(className)) return;

        Fragment panel = getChildFragmentManager().getFragmentFactory()
                .instantiate(requireContext().getClassLoader(), className);
        if (panel instanceof MusicStarFrameFragment) {
            ((MusicStarFrameFragment) panel).setVisibilityListener(this::onPanelVisible);
            ((MusicStarFrameFragment) panel).setTitleListener(this::onTitleChanged);
        } else if (panel instanceof SongListStarFrameFragment) {
            ((SongListStarFrameFragment) panel).setStateCallback(this::onPanelVisible);
            ((SongListStarFrameFragment) panel).setTitleCallback(this::onTitleChanged);
        }
        panelTitle = panelTitles.get(position);
        getViewBinding().mineMusicTitle.setText(panelTitle);
        focusedView = null;
        activeFragment = panel;
        getChildFragmentManager().beginTransaction()
                .replace(R.id.fragment_mine_music_container, panel)
                .commitAllowingStateLoss();
    }

    /**
     * The activity hands keys to this page only; the shown panel gets them first.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (activeFragment instanceof BaseFragment && activeFragment.isVisible()
                && ((BaseFragment) activeFragment).dispatchKeyEvent(event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * A panel with nothing to show gives focus back to the menu, so that focus does not stay on
     * a hidden list.
     */
    public void onPanelVisible(boolean visible, String panelName) {
        if (!visible && getViewBinding() != null && !getViewBinding().menuList.hasFocus()
                && activeFragment != null && activeFragment.getView() != null && activeFragment.getView().hasFocus()) {
            getViewBinding().menuList.requestFocus();
        }
    }

    /**
     * An empty title keeps the panel's menu name; the subtitle (the count, "(n)") follows it.
     */
    public void onTitleChanged(CharSequence title, CharSequence subtitle) {
        if (getViewBinding() == null) return;
        CharSequence shown = TextUtils.isEmpty(title) ? panelTitle : title;
        getViewBinding().mineMusicTitle.setText(TextUtils.isEmpty(subtitle) ? shown : TextUtils.concat(shown, " ", subtitle));
    }
}
