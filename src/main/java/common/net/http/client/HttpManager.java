package common.net.http.client;

import android.app.Application;

import cn.calnovo.karaoke.box.api.ApiUrls;
import cn.calnovo.karaoke.box.api.cache.EncryptedJsonConverter;
import cn.calnovo.karaoke.box.api.interceptor.SignAndGzipInterceptor;

import com.calnovo.sdk.http.model.RequestTaskWrapper;
import com.zhouyou.http.EasyHttp;
import com.zhouyou.http.callback.CallBack;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import sdk.core.lib.http.HttpClient;

/**
 * Runs RequestTaskWrappers through EasyHttp. The answer's data reaches the caller parsed, as an
 * Observable or through a CallBack; a server status other than 1 arrives as an ApiException.
 */
public class HttpManager {
    private static volatile HttpManager instance;

    private final HttpClient httpClient = new HttpClient();

    public static HttpManager getInstance() {
        if (instance == null) {
            synchronized (HttpManager.class) {
                if (instance == null) {
                    instance = new HttpManager();
                }
            }
        }
        return instance;
    }

    /**
     * Sets up EasyHttp once at start: the server address (ApiUrls reads it from its setting), the
     * signing and gzip interceptor on the one OkHttp client, and the encrypted disk cache.
     */
    public void init(Application application) {
        EasyHttp.init(application);
        EasyHttp.getInstance()
                .setBaseUrl(ApiUrls.ottBaseUrl)
                .addInterceptor(new SignAndGzipInterceptor())
                .setCacheDiskConverter(new EncryptedJsonConverter());
    }

    public <T> Observable<T> observe(RequestTaskWrapper wrapper, Class<T> clazz) {
        Observable<T> observable = wrapper.getBaseRequest().execute(clazz);
        wrapper.setObservable(observable);
        return observable;
    }

    /** callBack may be null: the request is still sent and its result dropped. */
    public <T> Disposable execute(RequestTaskWrapper wrapper, CallBack<T> callBack) {
        return wrapper.enqueue(httpClient, callBack);
    }

    public Disposable executeWithoutCallback(RequestTaskWrapper wrapper) {
        return execute(wrapper, null);
    }
}
