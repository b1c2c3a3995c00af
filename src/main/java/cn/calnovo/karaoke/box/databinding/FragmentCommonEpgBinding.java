/*
 * Holds typed references to the views of the fragment_common_epg layout so callers need no
 * repeated lookups. Callers get an instance from inflate, which builds the layout and passes it to
 * bind, or from bind on an existing view tree. bind fetches each required child by id and throws
 * if any is absent, so a returned instance has every field set. The root is itself a
 * RelativeLayout and is exposed both through getRoot and as rootLayout.
 */
package cn.calnovo.karaoke.box.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewpager.widget.ViewPager;

import cn.calnovo.karaoke.box.open.R;
import cn.calnovo.karaoke.box.widget.TopicBar;

/** Binding class for common EPG fragment content. */
public final class FragmentCommonEpgBinding implements ViewBinding {
  @NonNull private final RelativeLayout root;

  @NonNull public final ImageView backgroundImage;

  @NonNull public final ViewPager containerViewPager;

  /**
   * Same object as root, because bind casts the root view instead of looking up a child.
   */
  @NonNull public final RelativeLayout rootLayout;

  @NonNull public final TopicBar topicBar;

  private FragmentCommonEpgBinding(
      @NonNull RelativeLayout root,
      @NonNull ImageView backgroundImage,
      @NonNull ViewPager containerViewPager,
      @NonNull RelativeLayout rootLayout,
      @NonNull TopicBar topicBar) {
    this.root = root;
    this.backgroundImage = backgroundImage;
    this.containerViewPager = containerViewPager;
    this.rootLayout = rootLayout;
    this.topicBar = topicBar;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return root;
  }

  @NonNull
  public static FragmentCommonEpgBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with false means parent only supplies layout params, and addView below does the
    // attaching, so parent must be non-null whenever attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_common_epg, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCommonEpgBinding bind(@NonNull View rootView) {
    int id;
    // id always holds the last id tried, so after a break it names the first missing view; if
    // backgroundImage is found but containerViewPager is not, the message names
    // R.id.containerViewPager.
    missingId: {
      id = R.id.backgroundImage;
      ImageView backgroundImage = (ImageView) rootView.findViewById(id);
      if (backgroundImage == null) {
        break missingId;
      }

      id = R.id.containerViewPager;
      ViewPager containerViewPager = (ViewPager) rootView.findViewById(id);
      if (containerViewPager == null) {
        break missingId;
      }

      // The root is cast, not looked up, so a root of another type throws ClassCastException here,
      // before tb_bar is checked.
      RelativeLayout rootLayout = (RelativeLayout) rootView;

      id = R.id.tb_bar;
      TopicBar topicBar = (TopicBar) rootView.findViewById(id);
      if (topicBar == null) {
        break missingId;
      }

      return new FragmentCommonEpgBinding((RelativeLayout) rootView, backgroundImage,
          containerViewPager, rootLayout, topicBar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
