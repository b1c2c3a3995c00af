package cn.calnovo.karaoke.box.fragment;

import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.calnovo.karaoke.box.databinding.FragmentPlayerBinding;
import cn.calnovo.karaoke.box.fragment.base.BaseFragment;

/**
 * The full-screen player page. The player itself lives in the activity's player container; this
 * page brings it to full screen while it is shown, and hands the remote's keys to it through the
 * activity (BaseFragment.handleKeyEvent). Keys the player does not take, such as back, go on to
 * the activity.
 */
public class PlayerFragment extends BaseFragment<FragmentPlayerBinding> {

    @Override
    protected FragmentPlayerBinding inflateBinding(@NonNull LayoutInflater inflater, @Nullable ViewGroup container) {
        return FragmentPlayerBinding.inflate(inflater, container, false);
    }

    @Override
    protected View getContentView() {
        return null;
    }

    /** Every key, wherever the focus is (the player's control bar takes it), goes to the player first. */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return handleKeyEvent(event);
    }

    /** Each time the page shows (opened, or back after a page over it closes). */
    @Override
    public void onPageVisible() {
        super.onPageVisible();
        openActivityPanel();
        getViewBinding().playerKeyLayer.requestFocus();
    }

    @Override
    public void onPause() {
        super.onPause();
        closeActivityPanel();
    }
}
