/*
 * Binds the six view fields of UniversalRxDialog to views found by id in the inflated layout, and
 * fails if any view is missing or has the wrong type. unbind sets them back to null and may run
 * only once.
 */
package cn.calnovo.karaoke.box.dialog;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cn.calnovo.karaoke.box.open.R;

public class UniversalRxDialog_ViewBinding implements Unbinder {
  private UniversalRxDialog target;

  /**
   * The description strings name the field in the error that is raised when a view is missing.
   */
  public UniversalRxDialog_ViewBinding(UniversalRxDialog target, View source) {
    this.target = target;

    target.mRoot = Utils.findRequiredViewAsType(source, R.id.dialog_universal_root, "field 'mRoot'", ViewGroup.class);
    target.mContainer = Utils.findRequiredViewAsType(source, R.id.dialog_universal_container, "field 'mContainer'", LinearLayout.class);
    target.mTitleTV = Utils.findRequiredViewAsType(source, R.id.dialog_universal_title, "field 'mTitleTV'", TextView.class);
    target.mContentTV = Utils.findRequiredViewAsType(source, R.id.dialog_universal_content, "field 'mContentTV'", TextView.class);
    target.mLLContainerButtons = Utils.findRequiredViewAsType(source, R.id.ll_container_buttons, "field 'mLLContainerButtons'", LinearLayout.class);
    target.mFLUniversalContainer = Utils.findRequiredViewAsType(source, R.id.fl_universal_container, "field 'mFLUniversalContainer'", FrameLayout.class);
  }

  @Override
  public void unbind() {
    UniversalRxDialog target = this.target;
    // A second unbind throws because target was cleared by the first one.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRoot = null;
    target.mContainer = null;
    target.mTitleTV = null;
    target.mContentTV = null;
    target.mLLContainerButtons = null;
    target.mFLUniversalContainer = null;
  }
}
