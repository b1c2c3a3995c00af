/*
 * Opens only to start the voice assistant and then closes itself; on creation it checks the
 * app-wide speech switch, activates the skill helper and sends it a wakeup with a fixed phrase if
 * speech is enabled.
 */
package cn.calnovo.karaoke.box.activity;

import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.annotation.NonNull;

import cn.calnovo.karaoke.box.activity.base.BaseActivity;
import cn.calnovo.karaoke.box.databinding.ActivityAispeechPullupBinding;
import cn.calnovo.karaoke.box.open.R;
import cn.calnovo.karaoke.box.utils.AppStateUtil;
import cn.calnovo.karaoke.box.voice.speech.DskSkillHelper;

public class ActivityAiSpeechPullUp extends BaseActivity<ActivityAispeechPullupBinding> {

    @Override
    protected ActivityAispeechPullupBinding inflateBinding(@NonNull LayoutInflater layoutInflater) {
        return ActivityAispeechPullupBinding.inflate(layoutInflater);
    }

    @Override
    protected int getContainerId() {
        return R.id.activity_aispeech_pullup_container;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When speech is disabled, neither helper call runs.
        if (!AppStateUtil.getInstance().isAiSpeechDisabled()) {
            // Activation precedes the wakeup on the same helper singleton.
            DskSkillHelper.Companion.getInstance().activate();
            DskSkillHelper.Companion.getInstance().triggerWakeup("示例卡拉OK");
        }
        // Reached on both paths, so the activity always finishes during onCreate.
        finish();
    }
}
