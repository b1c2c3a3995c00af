/*
 * Injects a single key press, down then up, through Instrumentation on an RxJava io thread.
 * sendKeyDownUpSync waits for the event and may not be called from the main thread, which is why
 * it runs off it. The observable never emits; only a failure reaches the observer, which logs it.
 * Callers share one lazily created instance.
 */
package cn.calnovo.karaoke.box.utils;

import android.app.Instrumentation;

import com.orhanobut.logger.Logger;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

public class KeySender {
    private static volatile KeySender instance;

    public static KeySender getInstance() {
        if(instance ==null){
            synchronized (KeySender.class){
                if(instance==null){
                    instance = new KeySender();
                }
            }
        }
        return instance;
    }

    public void sendKeyEvent(final int keyCode){
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                // A new Instrumentation is made per call, so no state is kept between presses.
                Instrumentation instrumentation = new Instrumentation();
                (instrumentation).sendKeyDownUpSync(keyCode);
            }
        }).subscribeOn(Schedulers.io()).unsubscribeOn(Schedulers.io()).subscribe(new DisposableObserver<String>() {
            @Override
            public void onNext(String value) {

            }

            @Override
            public void onError(Throwable e) {
                Logger.i(e.toString());
            }

            @Override
            public void onComplete() {

            }
        });
    }
}
