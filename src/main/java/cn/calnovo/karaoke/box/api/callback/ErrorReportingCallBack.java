/*
 * Turns selected API errors into KaraokeError events on the default EventBus; subclasses supply
 * success handling. Codes other than -1, 403, 405, 406, 407 and 503 are dropped.
 */
package cn.calnovo.karaoke.box.api.callback;

import cn.calnovo.karaoke.box.model.net.KaraokeError;

import com.zhouyou.http.callback.SimpleCallBack;
import com.zhouyou.http.exception.ApiException;

import org.greenrobot.eventbus.EventBus;

public abstract class ErrorReportingCallBack<T> extends SimpleCallBack<T> {

    @Override
    public void onError(ApiException throwable) {
        // 仅这些错误码会作为事件广播出去
        switch (throwable.getCode()) {
            case -1:
            case 403:
            case 503:
            case 405:
            case 406:
            case 407:
                // Error and display messages both come from the exception message.
                KaraokeError error = new KaraokeError();
                error.setStatus(throwable.getCode());
                error.setErrorMsg(throwable.getMessage());
                error.setShowMsg(throwable.getMessage());
                EventBus.getDefault().post(error);
                break;
        }
    }
}
