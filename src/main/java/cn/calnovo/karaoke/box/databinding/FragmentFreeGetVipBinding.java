/*
 * Binds the fragment_free_get_vip layout, a FrameLayout root with thirteen required children:
 * images for the avatar, background and QR code, change-user and OK buttons, deadline, two
 * description and nickname texts, login and not-login LinearLayouts, a ProgressView and a
 * UniformFillLayer. inflate builds the tree unattached, optionally adds it to parent, and calls
 * bind. bind resolves each id in declaration order, stops at the first missing one and throws a
 * NullPointerException that carries its resource name. The object only holds references and
 * changes no view's state.
 */
package cn.calnovo.karaoke.box.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import cn.calnovo.karaoke.box.open.R;
import cn.calnovo.karaoke.box.view.ProgressView;
import cn.calnovo.karaoke.box.view.filllayer.UniformFillLayer;

/** Binding class for free get vip fragment content. */
public final class FragmentFreeGetVipBinding implements ViewBinding {
  @NonNull private final FrameLayout root;

  @NonNull public final ImageView avatarImage;

  @NonNull public final ImageView backgroundImage;

  @NonNull public final Button changeUserButton;

  @NonNull public final TextView deadlineText;

  @NonNull public final TextView descriptionText;

  /**
   * Bound from the id ending in tv1, the second of the two description text views.
   */
  @NonNull public final TextView descriptionSecondText;

  /**
   * bind requires this view and notLoginLayout to both exist in the tree; findViewById finds them
   * whatever their visibility.
   */
  @NonNull public final LinearLayout loginLayout;

  @NonNull public final TextView nicknameText;

  @NonNull public final LinearLayout notLoginLayout;

  @NonNull public final Button okButton;

  /**
   * A ProgressView, not a platform ProgressBar; the cast below fails if the layout uses another
   * type under this id.
   */
  @NonNull public final ProgressView loadingView;

  @NonNull public final ImageView qrCodeImage;

  @NonNull public final UniformFillLayer uniformFillLayer;

  /**
   * Private, so instances come only from bind, after every view has been checked for null.
   */
  private FragmentFreeGetVipBinding(
      @NonNull FrameLayout root,
      @NonNull ImageView avatarImage,
      @NonNull ImageView backgroundImage,
      @NonNull Button changeUserButton,
      @NonNull TextView deadlineText,
      @NonNull TextView descriptionText,
      @NonNull TextView descriptionSecondText,
      @NonNull LinearLayout loginLayout,
      @NonNull TextView nicknameText,
      @NonNull LinearLayout notLoginLayout,
      @NonNull Button okButton,
      @NonNull ProgressView loadingView,
      @NonNull ImageView qrCodeImage,
      @NonNull UniformFillLayer uniformFillLayer) {
    this.root = root;
    this.avatarImage = avatarImage;
    this.backgroundImage = backgroundImage;
    this.changeUserButton = changeUserButton;
    this.deadlineText = deadlineText;
    this.descriptionText = descriptionText;
    this.descriptionSecondText = descriptionSecondText;
    this.loginLayout = loginLayout;
    this.nicknameText = nicknameText;
    this.notLoginLayout = notLoginLayout;
    this.okButton = okButton;
    this.loadingView = loadingView;
    this.qrCodeImage = qrCodeImage;
    this.uniformFillLayer = uniformFillLayer;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return root;
  }

  @NonNull
  public static FragmentFreeGetVipBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with false lets parent supply layout params without attaching; parent must be
    // non-null when attachToParent is true, or addView throws.
    View root = inflater.inflate(R.layout.fragment_free_get_vip, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentFreeGetVipBinding bind(@NonNull View rootView) {
    int id;
    // id tracks the current lookup, so the exception names the first absent view; if the first six
    // views are found but free_get_vip_login_ll is missing, the message names that id and the last
    // six lookups are skipped.
    missingId: {
      id = R.id.free_get_vip_avatar_iv;
      ImageView avatarImage = (ImageView) rootView.findViewById(id);
      if (avatarImage == null) {
        break missingId;
      }

      id = R.id.free_get_vip_bg_iv;
      ImageView backgroundImage = (ImageView) rootView.findViewById(id);
      if (backgroundImage == null) {
        break missingId;
      }

      id = R.id.free_get_vip_change_user_btn;
      // The cast throws ClassCastException if the view with this id is not a Button; only a null
      // result takes the missing-view path.
      Button changeUserButton = (Button) rootView.findViewById(id);
      if (changeUserButton == null) {
        break missingId;
      }

      id = R.id.free_get_vip_deadline_tv;
      TextView deadlineText = (TextView) rootView.findViewById(id);
      if (deadlineText == null) {
        break missingId;
      }

      id = R.id.free_get_vip_description_tv;
      TextView descriptionText = (TextView) rootView.findViewById(id);
      if (descriptionText == null) {
        break missingId;
      }

      id = R.id.free_get_vip_description_tv1;
      TextView descriptionSecondText = (TextView) rootView.findViewById(id);
      if (descriptionSecondText == null) {
        break missingId;
      }

      id = R.id.free_get_vip_login_ll;
      LinearLayout loginLayout = (LinearLayout) rootView.findViewById(id);
      if (loginLayout == null) {
        break missingId;
      }

      id = R.id.free_get_vip_nickname_tv;
      TextView nicknameText = (TextView) rootView.findViewById(id);
      if (nicknameText == null) {
        break missingId;
      }

      id = R.id.free_get_vip_not_login_ll;
      LinearLayout notLoginLayout = (LinearLayout) rootView.findViewById(id);
      if (notLoginLayout == null) {
        break missingId;
      }

      id = R.id.free_get_vip_ok_btn;
      Button okButton = (Button) rootView.findViewById(id);
      if (okButton == null) {
        break missingId;
      }

      id = R.id.free_get_vip_pv_loading;
      ProgressView loadingView = (ProgressView) rootView.findViewById(id);
      if (loadingView == null) {
        break missingId;
      }

      id = R.id.free_get_vip_qr_code_iv;
      ImageView qrCodeImage = (ImageView) rootView.findViewById(id);
      if (qrCodeImage == null) {
        break missingId;
      }

      // This id has no free_get_vip prefix but is looked up and checked like the others.
      id = R.id.uniform_filllayer;
      UniformFillLayer uniformFillLayer = (UniformFillLayer) rootView.findViewById(id);
      if (uniformFillLayer == null) {
        break missingId;
      }

      // The FrameLayout cast of rootView throws ClassCastException for a root of another type,
      // even after all thirteen lookups succeed.
      return new FragmentFreeGetVipBinding((FrameLayout) rootView, avatarImage, backgroundImage,
          changeUserButton, deadlineText, descriptionText, descriptionSecondText, loginLayout,
          nicknameText, notLoginLayout, okButton, loadingView, qrCodeImage, uniformFillLayer);
    }
    // getResourceName gives the package:id/name form, and it throws Resources.NotFoundException if
    // id is unknown.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
