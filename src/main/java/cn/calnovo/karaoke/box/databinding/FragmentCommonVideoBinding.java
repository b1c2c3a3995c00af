/*
 * Gathers the error text, video view, network-speed text and progress widgets of the
 * fragment_common_video layout into one object whose root is a FrameLayout. inflate builds the
 * layout without attaching it, optionally adds it to parent, and passes it to bind. bind looks the
 * five children up in a fixed order and stops at the first one not found, throwing a
 * NullPointerException that names that id, so callers never receive a partly filled binding.
 */
package cn.calnovo.karaoke.box.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import cn.calnovo.karaoke.box.open.R;

/** Binding class for common video fragment content. */
public final class FragmentCommonVideoBinding implements ViewBinding {
  @NonNull private final FrameLayout root;

  @NonNull public final TextView errorText;

  @NonNull public final VideoView videoView;

  @NonNull public final TextView netSpeedText;

  @NonNull public final ProgressBar progressBar;

  @NonNull public final LinearLayout progressLayout;

  private FragmentCommonVideoBinding(
      @NonNull FrameLayout root,
      @NonNull TextView errorText,
      @NonNull VideoView videoView,
      @NonNull TextView netSpeedText,
      @NonNull ProgressBar progressBar,
      @NonNull LinearLayout progressLayout) {
    this.root = root;
    this.errorText = errorText;
    this.videoView = videoView;
    this.netSpeedText = netSpeedText;
    this.progressBar = progressBar;
    this.progressLayout = progressLayout;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return root;
  }

  @NonNull
  public static FragmentCommonVideoBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false and calling addView separately still gives the root parent's layout params; a
    // null parent with attachToParent true fails at addView.
    View root = inflater.inflate(R.layout.fragment_common_video, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCommonVideoBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup breaks out of this block with id still set to the missing view's id,
    // which the code after the block turns into a readable resource name.
    missingId: {
      id = R.id.play_common_video_error;
      TextView errorText = (TextView) rootView.findViewById(id);
      if (errorText == null) {
        break missingId;
      }

      id = R.id.play_common_video_vv;
      // The cast throws ClassCastException if the view with this id is not a VideoView; only a
      // null result reaches the missing-view path.
      VideoView videoView = (VideoView) rootView.findViewById(id);
      if (videoView == null) {
        break missingId;
      }

      id = R.id.player_view_net_speed;
      TextView netSpeedText = (TextView) rootView.findViewById(id);
      if (netSpeedText == null) {
        break missingId;
      }

      id = R.id.player_view_progress;
      ProgressBar progressBar = (ProgressBar) rootView.findViewById(id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.player_view_progress_lay;
      LinearLayout progressLayout = (LinearLayout) rootView.findViewById(id);
      if (progressLayout == null) {
        break missingId;
      }

      // Casting rootView to FrameLayout throws ClassCastException if bind gets a root of another
      // type, even when every child was found.
      return new FragmentCommonVideoBinding((FrameLayout) rootView, errorText, videoView,
          netSpeedText, progressBar, progressLayout);
    }
    // getResourceName returns the full package:type/entry form, and it throws
    // Resources.NotFoundException if id is not a known resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
