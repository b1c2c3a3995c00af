/*
 * Turns headset media-button broadcasts into player actions, but only while DeviceInfo reports a
 * connection. The hook key and every play or pause key call PlayerManager.prepare. The next key
 * posts EventKeyFunction(1) on the default EventBus.
 */
package cn.calnovo.karaoke.box.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.view.KeyEvent
import cn.calnovo.karaoke.box.model.event.EventKeyFunction
import cn.calnovo.karaoke.box.player.core.PlayerManager
import cn.calnovo.karaoke.box.utils.DeviceInfo
import com.calnovo.sdk.util.StringUtils
import org.greenrobot.eventbus.EventBus

/**
 * 处理来自蓝牙、有线耳机的按键事件。
 */
class HeadsetButtonReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        if (intent == null) return
        val action = intent.action
        // A null or empty action stops here; the when below matches only ACTION_MEDIA_BUTTON.
        if (StringUtils.isEmpty(action)) return

        when (action) {
                Intent.ACTION_MEDIA_BUTTON -> {
                    val event =
                        intent.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT)

                    // Ignore null events
                    // Ignore release event
                    if (event == null || event.action != KeyEvent.ACTION_DOWN)
                        return

                        if (DeviceInfo.getInstance().isConnected) {
                            // Only key-down events reach this point, so each press acts once;
                            // other key codes, such as previous or stop, are ignored.
                            when (event.keyCode) {
                                // 暂停
                                KeyEvent.KEYCODE_HEADSETHOOK,
                                KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
                                KeyEvent.KEYCODE_MEDIA_PAUSE, KeyEvent.KEYCODE_MEDIA_PLAY->
                                        PlayerManager.getInstance().prepare()


                                KeyEvent.KEYCODE_MEDIA_NEXT ->
                                    //下一曲: the app's skip (key function 1, as the remote and push "next");
                                    // PlayerManager.playNext replays the current song
                                    EventBus.getDefault().post(EventKeyFunction(1))
                                else -> Unit
                            }
                        }
            }
        }
    }

}
