/*
 * Receives push intents through the Umeng message service and passes the JSON payload to
 * LocalPushHandler. The int extra "from" decides how the payload is read. For 0 and any unknown
 * value, "body" is parsed as a Umeng message and its custom field is used, with a click recorded
 * when PushFilter accepts it. For 1 and 2, "body" is used as is. Empty payloads are dropped, and
 * any exception is printed and swallowed.
 */
package cn.calnovo.karaoke.box.service;

import android.content.Context;
import android.content.Intent;

import com.orhanobut.logger.Logger;

import cn.calnovo.karaoke.box.miniprogram.LocalPushHandler;
import cn.calnovo.karaoke.box.miniprogram.PushFilter;

import com.calnovo.sdk.util.StringUtils;
import com.umeng.message.UTrack;
import com.umeng.message.UmengMessageService;
import com.umeng.message.entity.UMessage;

import org.json.JSONObject;

public class UmengPushIntentService extends UmengMessageService {

    private String TAG = "umengpush";

    /**
     * A click is recorded only for custom content that PushFilter accepts.
     */
    private void trackMsgClickIfNeeded(Context context, UMessage msg) {
        if (PushFilter.accept(msg.custom)) {
            UTrack.getInstance(context.getApplicationContext()).trackMsgClick(msg);
        }
    }

    @Override
    public void onMessage(Context context, Intent intent) {
        try {
            //获取用户发送过来的消息
            String json = null;
            //区分是友盟推送还是自建推送
            int from = intent.getIntExtra("from", 0);
            // A missing "from" extra reads as 0, so the body is treated as a Umeng message.
            switch (from) {
                case 0://友盟推送
                    Logger.i(TAG + "友盟推送");
                    String message = intent.getStringExtra("body");

                    UMessage msg = new UMessage(new JSONObject(message));//取出推送消息
                    Logger.i(TAG + "custom=" + msg.custom);
                    Logger.i(TAG + "title=" + msg.title);
                    Logger.i(TAG + "text=" + msg.text);
                    //统计消息点击
                    trackMsgClickIfNeeded(context, msg);
                    json = msg.custom;
                    break;

                case 1://自建局域网推送
                    Logger.i(TAG + "局域网推送");
                    json = intent.getStringExtra("body");

                    break;

                case 2://自建推送
                    Logger.i(TAG + "自建推送");
                    json = intent.getStringExtra("body");

                    break;
                // Handled the same way as case 0, just without the logging.
                default: {
                    String body = intent.getStringExtra("body");
                    UMessage otherMsg = new UMessage(new JSONObject(body));
                    trackMsgClickIfNeeded(context, otherMsg);
                    json = otherMsg.custom;
                    break;
                }
            }

            if (StringUtils.isNotEmpty(json)) {
                LocalPushHandler.getInstance().handlePush(context, json);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
