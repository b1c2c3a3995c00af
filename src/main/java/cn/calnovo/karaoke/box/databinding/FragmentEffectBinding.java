/*
 * Collects the eleven views of the fragment_effect layout under a LinearLayout root: an
 * output-model row with a RadioGroup and two SubscriptRadioButtons, a title, and three pairs of a
 * ShowNumSeekBar and a TextView for monitor, music and reverb ratio. inflate creates the tree
 * detached, attaches it to parent when asked, and delegates to bind. bind checks each id in turn
 * and either returns a complete binding or throws naming the first id it could not find, so no
 * field is null once construction succeeds.
 */
package cn.calnovo.karaoke.box.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import cn.calnovo.karaoke.box.open.R;
import cn.calnovo.karaoke.box.view.ShowNumSeekBar;
import cn.calnovo.karaoke.box.view.SubscriptRadioButton;

/** Binding class for effect fragment content. */
public final class FragmentEffectBinding implements ViewBinding {
  @NonNull private final LinearLayout root;

  @NonNull public final LinearLayout outputModelLayout;

  /**
   * Found by id anywhere under the root; bind does not check that this button or
   * outsideRadioButton sits inside radioGroup.
   */
  @NonNull public final SubscriptRadioButton localRadioButton;

  @NonNull public final SubscriptRadioButton outsideRadioButton;

  @NonNull public final RadioGroup radioGroup;

  @NonNull public final TextView titleText;

  /**
   * bind only fetches this bar and monitorVolumeText and sets no listener between them, so any
   * link between the bar's value and the text is up to the caller; the music and reverb pairs work
   * the same way.
   */
  @NonNull public final ShowNumSeekBar monitorValueSeekBar;

  @NonNull public final TextView monitorVolumeText;

  @NonNull public final ShowNumSeekBar musicValueSeekBar;

  @NonNull public final TextView musicVolumeText;

  @NonNull public final ShowNumSeekBar reverbRatioSeekBar;

  @NonNull public final TextView reverbRatioText;

  /**
   * Private, so instances come only from bind, which has already checked every argument for null.
   */
  private FragmentEffectBinding(
      @NonNull LinearLayout root,
      @NonNull LinearLayout outputModelLayout,
      @NonNull SubscriptRadioButton localRadioButton,
      @NonNull SubscriptRadioButton outsideRadioButton,
      @NonNull RadioGroup radioGroup,
      @NonNull TextView titleText,
      @NonNull ShowNumSeekBar monitorValueSeekBar,
      @NonNull TextView monitorVolumeText,
      @NonNull ShowNumSeekBar musicValueSeekBar,
      @NonNull TextView musicVolumeText,
      @NonNull ShowNumSeekBar reverbRatioSeekBar,
      @NonNull TextView reverbRatioText) {
    this.root = root;
    this.outputModelLayout = outputModelLayout;
    this.localRadioButton = localRadioButton;
    this.outsideRadioButton = outsideRadioButton;
    this.radioGroup = radioGroup;
    this.titleText = titleText;
    this.monitorValueSeekBar = monitorValueSeekBar;
    this.monitorVolumeText = monitorVolumeText;
    this.musicValueSeekBar = musicValueSeekBar;
    this.musicVolumeText = musicVolumeText;
    this.reverbRatioSeekBar = reverbRatioSeekBar;
    this.reverbRatioText = reverbRatioText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return root;
  }

  @NonNull
  public static FragmentEffectBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with false lets parent supply layout params without attaching; addView below
    // attaches only on request, so a null parent with attachToParent true throws there.
    View root = inflater.inflate(R.layout.fragment_effect, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentEffectBinding bind(@NonNull View rootView) {
    int id;
    // id tracks the current lookup, so a break reports the first missing view; if the two radio
    // buttons are found but fragment_effect_rg is absent, the message ends with that resource name
    // and the seven later lookups never run.
    missingId: {
      id = R.id.fragment_effect_output_model_ll;
      LinearLayout outputModelLayout = (LinearLayout) rootView.findViewById(id);
      if (outputModelLayout == null) {
        break missingId;
      }

      id = R.id.fragment_effect_rb_local;
      // The cast throws ClassCastException if the view with this id is not a SubscriptRadioButton;
      // only a null result takes the missing-view path.
      SubscriptRadioButton localRadioButton = (SubscriptRadioButton) rootView.findViewById(id);
      if (localRadioButton == null) {
        break missingId;
      }

      id = R.id.fragment_effect_rb_outside;
      SubscriptRadioButton outsideRadioButton = (SubscriptRadioButton) rootView.findViewById(id);
      if (outsideRadioButton == null) {
        break missingId;
      }

      id = R.id.fragment_effect_rg;
      RadioGroup radioGroup = (RadioGroup) rootView.findViewById(id);
      if (radioGroup == null) {
        break missingId;
      }

      id = R.id.fragment_title;
      TextView titleText = (TextView) rootView.findViewById(id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.monitor_value_sb;
      // The cast to ShowNumSeekBar fails with ClassCastException if the layout holds a plain
      // SeekBar under this id.
      ShowNumSeekBar monitorValueSeekBar = (ShowNumSeekBar) rootView.findViewById(id);
      if (monitorValueSeekBar == null) {
        break missingId;
      }

      id = R.id.monitor_volume_tv;
      TextView monitorVolumeText = (TextView) rootView.findViewById(id);
      if (monitorVolumeText == null) {
        break missingId;
      }

      id = R.id.music_value_sb;
      ShowNumSeekBar musicValueSeekBar = (ShowNumSeekBar) rootView.findViewById(id);
      if (musicValueSeekBar == null) {
        break missingId;
      }

      id = R.id.music_volume_tv;
      TextView musicVolumeText = (TextView) rootView.findViewById(id);
      if (musicVolumeText == null) {
        break missingId;
      }

      id = R.id.revb_ratio_sb;
      ShowNumSeekBar reverbRatioSeekBar = (ShowNumSeekBar) rootView.findViewById(id);
      if (reverbRatioSeekBar == null) {
        break missingId;
      }

      id = R.id.revb_ratio_tv;
      TextView reverbRatioText = (TextView) rootView.findViewById(id);
      if (reverbRatioText == null) {
        break missingId;
      }

      // Reached only after all eleven lookups succeed; the LinearLayout cast still throws
      // ClassCastException for a root of another type.
      return new FragmentEffectBinding((LinearLayout) rootView, outputModelLayout, localRadioButton,
          outsideRadioButton, radioGroup, titleText, monitorValueSeekBar, monitorVolumeText,
          musicValueSeekBar, musicVolumeText, reverbRatioSeekBar, reverbRatioText);
    }
    // getResourceName gives the package:id/name form, and it throws Resources.NotFoundException if
    // id is unknown.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
