package cn.calnovo.karaoke.box.voice.sk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calnovo.sdk.util.StringUtils;

/**
 * Receives the voice result that VoiceServiceCalnovo forwards (action
 * com.calnovo.karaoke.voice.result, extra voiceResult) and hands it to SkVoiceManager.
 */
public class SKReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String voiceResult = intent.getStringExtra("voiceResult");
        if (StringUtils.isNotEmpty(voiceResult)) {
            SkVoiceManager.getInstance().handle(voiceResult);
        }
    }
}
