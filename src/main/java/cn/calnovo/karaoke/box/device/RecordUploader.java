package cn.calnovo.karaoke.box.device;

import android.content.Context;

import cn.calnovo.karaoke.box.api.BoxApi;

import com.zhouyou.http.callback.SimpleCallBack;
import com.zhouyou.http.exception.ApiException;

import java.io.File;
import java.util.Collections;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * Uploads a recording to the store the share QR points at. The cloud store is not reached from
 * this build: the file goes to the server's upload/music, whose answer (with shareCodeUrl) is
 * handed to the observer.
 */
public class RecordUploader {
    private static final RecordUploader INSTANCE = new RecordUploader();

    public static RecordUploader getInstance() {
        return INSTANCE;
    }

    /**
     * The file name is "<timestamp>_<serialNo>[.ext]".
     */
    public void upload(Context context, File file, Observer<String> observer) {
        String name = file.getName().substring(file.getName().indexOf('_') + 1);
        String serialNo = name.contains(".") ? name.substring(0, name.indexOf('.')) : name;
        Disposable disposable = BoxApi.getInstance().uploadMusicFile(serialNo, Collections.singletonList(file), new SimpleCallBack<String>() {
            @Override
            public void onSuccess(String result) {
                observer.onNext(result);
                observer.onComplete();
            }

            @Override
            public void onError(ApiException e) {
                observer.onError(e);
            }
        }, (current, total, done) -> {
        });
        observer.onSubscribe(disposable);
    }
}
