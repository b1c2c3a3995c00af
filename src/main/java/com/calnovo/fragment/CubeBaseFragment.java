package com.calnovo.fragment;

import android.os.Bundle;
import android.view.KeyEvent;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * Base of the fragments that CubeFragmentActivity stacks. The activity hands keys, back presses,
 * new data and results to the top fragment; a page counts as visible while it is resumed and not
 * hidden, and onLazyInitView runs the first time it becomes visible.
 */
public abstract class CubeBaseFragment extends Fragment {
    public Object data;
    private boolean pageVisible;
    private boolean lazyInitDone;
    private Bundle savedState;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        savedState = savedInstanceState;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!isHidden()) {
            dispatchPageVisible(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        dispatchPageVisible(false);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (isResumed()) {
            dispatchPageVisible(!hidden);
        }
    }

    private void dispatchPageVisible(boolean visible) {
        if (pageVisible == visible) return;
        pageVisible = visible;
        if (visible) {
            if (!lazyInitDone) {
                lazyInitDone = true;
                onLazyInitView(savedState);
            }
            onPageVisible();
        } else {
            onPageInvisible();
        }
    }

    /**
     * Runs once, the first time the page becomes visible.
     */
    public void onLazyInitView(@Nullable Bundle savedInstanceState) {
    }

    public void onPageVisible() {
    }

    public void onPageInvisible() {
    }

    /**
     * The fragment is top again after the one above it was popped.
     */
    public void onResumeFromBackStack() {
    }

    /**
     * Data handed back by a popped fragment.
     */
    public void onResult(Object data) {
    }

    public void onHide() {
    }

    public void onShow() {
    }

    public void onNewData(Object data) {
        this.data = data;
    }

    /**
     * The page is shown again with a new Bundle. The pages read their arguments back through
     * getArguments(), so the new ones take the place of the old before an override reads them.
     */
    public void onNewArguments(Bundle args) {
        Bundle current = getArguments();
        if (current == null) {
            if (!isStateSaved()) setArguments(args);
        } else if (current != args) {
            current.clear();
            current.putAll(args);
        }
    }

    public boolean dispatchKeyEvent(KeyEvent event) {
        return false;
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * Return true to keep the activity from popping this fragment.
     */
    public boolean onBackPressed() {
        return false;
    }
}
