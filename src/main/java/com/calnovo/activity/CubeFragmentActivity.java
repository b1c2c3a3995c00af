/*
 * Hosts a stack of CubeBaseFragment screens in a single container and keeps `currentFragment`
 * pointing at the one on top. showFragment builds a FragmentTarget and hands it to switchFragment.
 * That method reuses the fragment tagged with the target's class, or creates a new one, then hides
 * the previous screen and pushes a back-stack entry named by the tag. After each pop,
 * restoreTopFragment reads the top entry's name to find the new current fragment, which is then
 * told why it came back. Key events and back presses go to the current fragment first. Subclasses
 * supply the container id and may adjust each transaction.
 */
package com.calnovo.activity;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.calnovo.fragment.CubeBaseFragment;
import com.calnovo.fragment.FragmentTarget;

import java.util.List;

import me.jessyan.autosize.utils.ScreenUtils;

public abstract class CubeFragmentActivity extends AppCompatActivity {
    /**
     * Set by switchFragment and restoreTopFragment, and cleared by resetToFragment; key and back
     * handling consult it first.
     */
    public CubeBaseFragment currentFragment;

    private void popBackStackOrFinish() {
        // 如果仅剩或一个Fragment, 则执行退出指令
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Popping the last entry would leave the container empty, so with one entry or fewer the
        // activity finishes instead.
        if (fragmentManager.getBackStackEntryCount() <= 1) {
            finish();
        } else {
            // Clears the saved-state flag before the immediate pop, the same step
            // popBackStackWithResult and resetToFragment take.
            onStateNotSaved();
            fragmentManager.popBackStackImmediate();
            // After the pop, currentFragment is re-pointed at the new top entry and only then
            // notified that it resumed from the back stack.
            if (restoreTopFragment()) {
                if (currentFragment != null) {
                    currentFragment.onResumeFromBackStack();
                }
            }
        }
    }

    protected abstract int getContainerId();

    /**
     * Called on every switch before any hide, show or add is queued; the default leaves the
     * transaction unchanged.
     */
    public void onPrepareTransaction(FragmentTarget target, FragmentTransaction transaction) {

    }

    public void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        // With a focused view, its window token is used to hide the keyboard; otherwise it toggles
        // only when isKeyboardShowing reports the keyboard up, since toggling could otherwise open
        // it.
        if (getCurrentFocus() != null) {
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        } else if (isKeyboardShowing()) {
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        }
    }

    public Fragment getCurrentFragment() {
        return currentFragment;
    }


    /**
     * Treats the two values as different only when exactly one is null, their classes differ, or
     * their hash codes differ. For example, an Integer 5 and a Long 5 differ by class. An
     * exception during the checks counts as the same content.
     */
    private boolean isSameContent(Object a, Object b) {
        if (a == b) return true;
        if (a != null && b == null) {
            return false;
        }
        if (a == null && b != null) {
            return false;
        }
        try {
            // 如果两者都不为空
            if (a != null
                    && b != null
                    && a.getClass() != b.getClass()) {
                return false;
            }
            // 比较hash code
            if (a != null
                    && b != null
                    && a.hashCode() != b.hashCode()) {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    public void popToRoot(Object data) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Pops one entry at a time so each new top receives onResult, and stops at one entry so
        // the root screen stays.
        while (fragmentManager.getBackStackEntryCount() > 1) {
            popBackStackWithResult(data);
        }
    }

    public void popBackStackWithResult(Object data) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // 如果仅剩或一个Fragment, 则执行退出指令
        if (fragmentManager.getBackStackEntryCount() > 1) {
            onStateNotSaved();
            fragmentManager.popBackStackImmediate();
            if (restoreTopFragment()) {
                if (currentFragment != null) {
                    currentFragment.onResult(data);
                }
            }
        } else {
            // With one entry or none, this goes through the normal back-press path, which may be
            // intercepted or may finish the activity.
            onBackPressed();
        }
    }

    private String getTagName(FragmentTarget target) {
        // The tag is the class's toString, such as "class com.example.Foo", so each fragment class
        // has at most one tagged instance and showing it again reuses that instance.
        StringBuffer sb = new StringBuffer(target.fragmentClass.toString());

        return sb.toString();
    }

    private synchronized void switchFragment(FragmentTarget target) {
        int containerId = getContainerId();
        if (target.fragmentClass == null)
            return;

        try {
            String tagName = getTagName(target);
            FragmentManager fragmentManager = getSupportFragmentManager();
            CubeBaseFragment fragment = (CubeBaseFragment) fragmentManager
                    .findFragmentByTag(tagName);
            // The lookup by class tag is what lets a screen already in the stack be shown again
            // instead of duplicated.
            if (fragment == null) {// 如果Fragment不存在，执行创建Fragment操作
                // This needs a no-argument constructor; a failure here falls to the catch below,
                // which leaves currentFragment and the stack unchanged.
                fragment = (CubeBaseFragment) target.fragmentClass.newInstance();
            }

            //当前fragment实例不为空，且与将要进入的fragment不是同一个
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            onPrepareTransaction(target, transaction);
            // When switching to a different fragment, the old one is notified and then hidden in
            // the same transaction that shows or adds the new one.
            if (currentFragment != null && currentFragment != fragment) {
                currentFragment.onHide();
                transaction.hide(currentFragment);
            } else if (currentFragment != null && currentFragment == fragment) {
                if (!isSameContent(fragment.data, target.data)) {
                    fragment.onNewData(target.data);
                }
                return;
            }
            // 判断是否已经被添加过
            if (fragment.isAdded()) {
                // A fragment already added but hidden is shown again. It is notified of new data,
                // plus new arguments when the data is a Bundle.
                transaction.show(fragment);
                if (!isSameContent(fragment.data, target.data)) {
                    fragment.onNewData(target.data);
                    if (target.data instanceof Bundle) {
                        fragment.onNewArguments((Bundle) target.data);
                    }
                }
                fragment.onShow();
            } else {
                // A new fragment gets its data, and its arguments when the data is a Bundle,
                // before it is added under its tag.
                fragment.data = target.data;
                if ((target.data instanceof Bundle)) {
                    fragment.setArguments((Bundle) target.data);
                }
                transaction.add(containerId, fragment, tagName);
            }
            // The entry name equals the fragment tag, which restoreTopFragment relies on to find
            // the fragment after a pop.
            transaction.addToBackStack(tagName);
            transaction.commitAllowingStateLoss();
            currentFragment = fragment;
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * 键盘是否显示
     */
    private boolean isKeyboardShowing() {
        int screenHeight = this.getWindow().getDecorView().getHeight();
        Rect rect = new Rect();
        this.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        // The visible frame shrinks when a keyboard covers the window. For example, a 2000 px
        // decor view with a visible bottom of 1200 gives 800, which exceeds a normal
        // navigation-bar height, so the method returns true.
        int diffHight = screenHeight - rect.bottom;
        if (diffHight > ScreenUtils.getHeightOfNavigationBar(this)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 当Fragment已被加入,重新恢复该Fragment.
     */
    private boolean restoreTopFragment() {
        // 说明当前Container没有Fragment,判断是否需要取出上一个Fragment
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // 取出上一个Fragment
        int stackSize = fragmentManager.getBackStackEntryCount();
        // Returns true whenever any entry remains, even when no CubeBaseFragment has that tag;
        // currentFragment then keeps its old value.
        if (stackSize > 0) {
            FragmentManager.BackStackEntry entry = fragmentManager
                    .getBackStackEntryAt(stackSize - 1);
            Fragment fragment = fragmentManager.findFragmentByTag(entry
                    .getName());
            if (fragment != null && fragment instanceof CubeBaseFragment) {
                currentFragment = (CubeBaseFragment) fragment;
                transaction.show(currentFragment);
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event == null) {
            return false;
        }
        // 当前Fragment可见时,优先交给Fragment处理
        if (currentFragment != null && currentFragment.isVisible()) {
            if (currentFragment.dispatchKeyEvent(event)) {
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 当前界面Fragment处理返回
        if (currentFragment != null && currentFragment.isVisible()) {
            if (currentFragment.onKeyDown(keyCode, event)) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // 实现对返回的拦截
        if (shouldInterceptBackPress()) {
            return;
        }
        // 如果当前Fragment要拦截,则不能执行onBackPressed的内容
        if (currentFragment != null ? !(currentFragment.onBackPressed()) : true) {
            this.popBackStackOrFinish();
        }
    }

    protected boolean shouldInterceptBackPress() {
        return false;
    }

    public void showFragment(Class<?> clzz, Object data) {
        FragmentTarget target = new FragmentTarget();
        target.fragmentClass = clzz;
        target.data = data;
        switchFragment(target);
    }

    /**
     * 显示键盘
     *
     * @param inputTextView 传入要获得焦点弹出键盘的输入框
     */
    public void showKeyboardAtView(View inputTextView) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(inputTextView, InputMethodManager.SHOW_IMPLICIT);
    }

    public void resetToFragment(Class<?> clzz, Object data) {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            // Empties the whole back stack, including the root entry that popToRoot keeps.
            while (fragmentManager.getBackStackEntryCount() > 0) {
                onStateNotSaved();
                fragmentManager.popBackStackImmediate();
            }
        } catch (Exception e) {
            // If popping throws, every fragment the manager holds is removed in a single commit as
            // a fallback.
            e.printStackTrace();
            try {
                FragmentManager fm = getSupportFragmentManager();
                List<Fragment> fragments = fm.getFragments();
                if (fragments.size() > 0) {
                    FragmentTransaction transaction = fm.beginTransaction();
                    for (Fragment f : fragments) {
                        transaction.remove(f);
                    }
                    transaction.commit();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Clearing the reference keeps switchFragment from hiding or reusing a fragment that was
        // just popped, so the target is shown as a fresh root.
        currentFragment = null;
        showFragment(clzz, data);
    }

}
