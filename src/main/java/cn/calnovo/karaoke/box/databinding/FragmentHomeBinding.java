/*
 * Holds the views of the fragment_home layout, whose root is a GrayRelativeLayout: a
 * ScrollableViewPager for content, two MainTitleGroup2 title groups with their
 * HorizontalScrollViews, a background ImageView, a MainHeader and a WelcomeView. The root is
 * exposed twice, through getRoot and as rootLayout. inflate creates the tree detached, adds it to
 * parent when attachToParent is true, and hands it to bind. bind fetches each child by id and
 * throws on the first one missing, so a returned binding has no null fields.
 */
package cn.calnovo.karaoke.box.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import cn.calnovo.karaoke.box.open.R;
import cn.calnovo.karaoke.box.view.GrayRelativeLayout;
import cn.calnovo.karaoke.box.view.ScrollableViewPager;
import cn.calnovo.karaoke.box.view.WelcomeView;
import cn.calnovo.karaoke.box.widget.MainHeader;

import com.calnovo.sdk.view.titleview.MainTitleGroup2;

/** Binding class for home fragment content. */
public final class FragmentHomeBinding implements ViewBinding {
  @NonNull private final GrayRelativeLayout root;

  @NonNull public final ScrollableViewPager contentViewPager;

  /**
   * This group and titleScrollView are looked up independently; bind does not check that the group
   * sits inside the scroll view, and the same holds for the sub-title pair.
   */
  @NonNull public final MainTitleGroup2 titleRadioGroup;

  @NonNull public final HorizontalScrollView titleScrollView;

  @NonNull public final MainTitleGroup2 subTitleRadioGroup;

  @NonNull public final HorizontalScrollView subTitleScrollView;

  /**
   * Same object as root, because bind casts rootView instead of looking up a child.
   */
  @NonNull public final GrayRelativeLayout rootLayout;

  @NonNull public final ImageView contentBackgroundImage;

  @NonNull public final MainHeader header;

  @NonNull public final WelcomeView welcomeView;

  /**
   * Private, so instances come only from bind, after every child has been checked for null.
   */
  private FragmentHomeBinding(
      @NonNull GrayRelativeLayout root,
      @NonNull ScrollableViewPager contentViewPager,
      @NonNull MainTitleGroup2 titleRadioGroup,
      @NonNull HorizontalScrollView titleScrollView,
      @NonNull MainTitleGroup2 subTitleRadioGroup,
      @NonNull HorizontalScrollView subTitleScrollView,
      @NonNull GrayRelativeLayout rootLayout,
      @NonNull ImageView contentBackgroundImage,
      @NonNull MainHeader header,
      @NonNull WelcomeView welcomeView) {
    this.root = root;
    this.contentViewPager = contentViewPager;
    this.titleRadioGroup = titleRadioGroup;
    this.titleScrollView = titleScrollView;
    this.subTitleRadioGroup = subTitleRadioGroup;
    this.subTitleScrollView = subTitleScrollView;
    this.rootLayout = rootLayout;
    this.contentBackgroundImage = contentBackgroundImage;
    this.header = header;
    this.welcomeView = welcomeView;
  }

  @Override
  @NonNull
  public GrayRelativeLayout getRoot() {
    return root;
  }

  @NonNull
  public static FragmentHomeBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with false lets parent supply layout params without attaching; addView below
    // attaches only on request, so a null parent with attachToParent true throws there.
    View root = inflater.inflate(R.layout.fragment_home, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentHomeBinding bind(@NonNull View rootView) {
    int id;
    // id always holds the lookup in progress, so a break names the first missing view; if the view
    // pager and both title groups are found but fragment_maintitle_sub_radiogroup_scroll is not,
    // the message names that id and the last three lookups never run.
    missingId: {
      id = R.id.fragment_karaokmain_viewPager;
      ScrollableViewPager contentViewPager = (ScrollableViewPager) rootView.findViewById(id);
      if (contentViewPager == null) {
        break missingId;
      }

      id = R.id.fragment_maintitle_radiogroup;
      MainTitleGroup2 titleRadioGroup = (MainTitleGroup2) rootView.findViewById(id);
      if (titleRadioGroup == null) {
        break missingId;
      }

      id = R.id.fragment_maintitle_radiogroup_scroll;
      HorizontalScrollView titleScrollView = (HorizontalScrollView) rootView.findViewById(id);
      if (titleScrollView == null) {
        break missingId;
      }

      id = R.id.fragment_maintitle_sub_radiogroup;
      MainTitleGroup2 subTitleRadioGroup = (MainTitleGroup2) rootView.findViewById(id);
      if (subTitleRadioGroup == null) {
        break missingId;
      }

      id = R.id.fragment_maintitle_sub_radiogroup_scroll;
      HorizontalScrollView subTitleScrollView = (HorizontalScrollView) rootView.findViewById(id);
      if (subTitleScrollView == null) {
        break missingId;
      }

      // The root is cast, not looked up, so a root that is not a GrayRelativeLayout throws
      // ClassCastException here, before iv_content_bg, mainHeader and welcomeView are checked.
      GrayRelativeLayout rootLayout = (GrayRelativeLayout) rootView;

      id = R.id.iv_content_bg;
      ImageView contentBackgroundImage = (ImageView) rootView.findViewById(id);
      if (contentBackgroundImage == null) {
        break missingId;
      }

      id = R.id.mainHeader;
      MainHeader header = (MainHeader) rootView.findViewById(id);
      if (header == null) {
        break missingId;
      }

      id = R.id.welcomeView;
      WelcomeView welcomeView = (WelcomeView) rootView.findViewById(id);
      if (welcomeView == null) {
        break missingId;
      }

      // The cast repeats the one made for rootLayout, so both fields refer to the same view.
      return new FragmentHomeBinding((GrayRelativeLayout) rootView, contentViewPager,
          titleRadioGroup, titleScrollView, subTitleRadioGroup, subTitleScrollView, rootLayout,
          contentBackgroundImage, header, welcomeView);
    }
    // getResourceName gives the package:id/name form, and it throws Resources.NotFoundException if
    // id is unknown.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
