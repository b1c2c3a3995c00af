/*
 * Butter Knife binding for BaseMusicListFragment: the constructor finds btn_add_all in the source
 * view and attaches the click handler, and unbind drops both the target and the listener.
 */
package cn.calnovo.karaoke.box.fragment.base;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.calnovo.karaoke.box.open.R;

/**
 * Wires the fragment's "add all" button to orderAllVisible until unbind is called.
 */
public class BaseMusicListFragment_ViewBinding implements Unbinder {
  private BaseMusicListFragment target;

  private View viewBtnAddAll;

  @UiThread
  public BaseMusicListFragment_ViewBinding(final BaseMusicListFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws if the id is missing, and the quoted description goes into that
    // error.
    view = Utils.findRequiredView(source, R.id.btn_add_all, "method 'orderAllVisible'");
    viewBtnAddAll = view;
    // Debounced, so rapid repeated clicks reach orderAllVisible only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.orderAllVisible();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    // target doubles as the bound flag, so a second unbind throws instead of passing silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    viewBtnAddAll.setOnClickListener(null);
    viewBtnAddAll = null;
  }
}
