/*
 * Binds the fragment_device_disable layout: two FrameLayouts and three TextViews under a
 * FrameLayout root. Use inflate to create the view tree and bind it in one step, or bind to wrap a
 * tree that already exists. Lookups run in field order, and the first missing id ends binding with
 * a NullPointerException that names it, so a returned binding has no null fields.
 */
package cn.calnovo.karaoke.box.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import cn.calnovo.karaoke.box.open.R;

/** Binding class for device disable fragment content. */
public final class FragmentDeviceDisableBinding implements ViewBinding {
  /**
   * The very view passed to bind; it stays private and is reached only through getRoot.
   */
  @NonNull private final FrameLayout root;

  @NonNull public final TextView deviceIdText;

  /**
   * Found with findViewById, so it can be any descendant of the root, not only a direct child.
   */
  @NonNull public final FrameLayout feedbackLayout;

  @NonNull public final FrameLayout goSetLayout;

  @NonNull public final TextView noticeText;

  @NonNull public final TextView emptyLayoutText;

  private FragmentDeviceDisableBinding(
      @NonNull FrameLayout root,
      @NonNull TextView deviceIdText,
      @NonNull FrameLayout feedbackLayout,
      @NonNull FrameLayout goSetLayout,
      @NonNull TextView noticeText,
      @NonNull TextView emptyLayoutText) {
    this.root = root;
    this.deviceIdText = deviceIdText;
    this.feedbackLayout = feedbackLayout;
    this.goSetLayout = goSetLayout;
    this.noticeText = noticeText;
    this.emptyLayoutText = emptyLayoutText;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return root;
  }

  @NonNull
  public static FragmentDeviceDisableBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false and calling addView separately still gives the root parent's layout params;
    // parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_device_disable, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDeviceDisableBinding bind(@NonNull View rootView) {
    int id;
    // If deviceIdText and feedbackLayout are found but goSetLayout is not, the break leaves id at
    // R.id.activity_devicedisable_gosetntet and the remaining lookups are skipped.
    missingId: {
      id = R.id.activity_devicedisable_deviceid;
      TextView deviceIdText = (TextView) rootView.findViewById(id);
      if (deviceIdText == null) {
        break missingId;
      }

      id = R.id.activity_devicedisable_feedback;
      FrameLayout feedbackLayout = (FrameLayout) rootView.findViewById(id);
      if (feedbackLayout == null) {
        break missingId;
      }

      id = R.id.activity_devicedisable_gosetntet;
      FrameLayout goSetLayout = (FrameLayout) rootView.findViewById(id);
      if (goSetLayout == null) {
        break missingId;
      }

      id = R.id.fragment_devicedisable_notice;
      TextView noticeText = (TextView) rootView.findViewById(id);
      if (noticeText == null) {
        break missingId;
      }

      id = R.id.view_emptylayout_gosetntet_text;
      TextView emptyLayoutText = (TextView) rootView.findViewById(id);
      if (emptyLayoutText == null) {
        break missingId;
      }

      // The FrameLayout cast of rootView throws ClassCastException for a root of another type,
      // even after every child was found.
      return new FragmentDeviceDisableBinding((FrameLayout) rootView, deviceIdText, feedbackLayout,
          goSetLayout, noticeText, emptyLayoutText);
    }
    // getResourceName gives the package:id/name form, and it throws Resources.NotFoundException if
    // id is unknown.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
