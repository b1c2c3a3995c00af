/*
 * Connects UpgradeActivity's view fields and click handling to an inflated view tree. The
 * constructor looks up each required view by id in source, casts it and stores it in the
 * activity's field, and routes clicks on the three buttons to onClickMethod. unbind reverses this
 * by clearing the fields and listeners, and can run only once.
 */
package cn.calnovo.karaoke.box.activity;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.calnovo.karaoke.box.R;

public class UpgradeActivity_ViewBinding implements Unbinder {
  private UpgradeActivity target;

  /**
   * The three button views are kept so unbind can remove the click listeners it attached.
   */
  private View viewNextTime;

  private View viewUpdateNow;

  private View viewCancel;

  public UpgradeActivity_ViewBinding(final UpgradeActivity target, View source) {
    this.target = target;

    View view;
    // A missing id or a view of the wrong type throws; the quoted text names the field in that
    // error.
    target.mContentTV = Utils.findRequiredViewAsType(source, R.id.act_upgrade_content, "field 'mContentTV'", TextView.class);
    target.mUpdateStatusTV = Utils.findRequiredViewAsType(source, R.id.act_upgrade_status_change_tv, "field 'mUpdateStatusTV'", TextView.class);
    target.mVersionTV = Utils.findRequiredViewAsType(source, R.id.act_upgrade_net_latest_version, "field 'mVersionTV'", TextView.class);
    view = Utils.findRequiredView(source, R.id.act_upgrade_update_nexttime, "field 'mUpdateNextBtn' and method 'onClickMethod'");
    target.mUpdateNextBtn = Utils.castView(view, R.id.act_upgrade_update_nexttime, "field 'mUpdateNextBtn'", TextView.class);
    viewNextTime = view;
    // The debouncing listener drops repeat clicks that arrive before the previous one has been
    // handled, so a double tap on update-now does not start two downloads.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickMethod(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.act_upgrade_status_update_ok, "field 'mUpdateNowBtn' and method 'onClickMethod'");
    target.mUpdateNowBtn = Utils.castView(view, R.id.act_upgrade_status_update_ok, "field 'mUpdateNowBtn'", TextView.class);
    viewUpdateNow = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickMethod(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.act_upgrade_update_cancle, "field 'mUpdateCancleBtn' and method 'onClickMethod'");
    target.mUpdateCancleBtn = Utils.castView(view, R.id.act_upgrade_update_cancle, "field 'mUpdateCancleBtn'", TextView.class);
    viewCancel = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickMethod(v);
      }
    });
    target.mDownloadLayout = Utils.findRequiredViewAsType(source, R.id.act_upgrade_download_functionbar, "field 'mDownloadLayout'", LinearLayout.class);
    target.mDownProgressPb = Utils.findRequiredViewAsType(source, R.id.tip_progress, "field 'mDownProgressPb'", ProgressBar.class);
    target.mDownFileSizeTv = Utils.findRequiredViewAsType(source, R.id.act_upgrade_download_nowfilesize_totalsize, "field 'mDownFileSizeTv'", TextView.class);
    target.mDownProgressTv = Utils.findRequiredViewAsType(source, R.id.act_upgrade_download_progress, "field 'mDownProgressTv'", TextView.class);
  }

  @Override
  public void unbind() {
    UpgradeActivity target = this.target;
    // Clearing target first makes a second unbind throw instead of silently running again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mContentTV = null;
    target.mUpdateStatusTV = null;
    target.mVersionTV = null;
    target.mUpdateNextBtn = null;
    target.mUpdateNowBtn = null;
    target.mUpdateCancleBtn = null;
    target.mDownloadLayout = null;
    target.mDownProgressPb = null;
    target.mDownFileSizeTv = null;
    target.mDownProgressTv = null;

    // Removing the listeners means the button views no longer hold a reference back to the
    // activity.
    viewNextTime.setOnClickListener(null);
    viewNextTime = null;
    viewUpdateNow.setOnClickListener(null);
    viewUpdateNow = null;
    viewCancel.setOnClickListener(null);
    viewCancel = null;
  }
}
