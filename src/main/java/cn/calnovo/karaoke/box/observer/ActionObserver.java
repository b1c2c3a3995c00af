/*
 * RxJava observer that ignores emitted items and sends both completion and error to one finish()
 * hook. Subclasses override that hook, and its default does nothing.
 */
package cn.calnovo.karaoke.box.observer;

import androidx.annotation.NonNull;

import io.reactivex.observers.DisposableObserver;

//吞掉数据和错误，完成或出错时都回调finish
public class ActionObserver<T> extends DisposableObserver<T> {

    @Override
    public void onNext(@NonNull T t) {
    }

    @Override
    public void onError(@NonNull Throwable e) {
        finish();
    }

    @Override
    public void onComplete() {
        finish();
    }

    public void finish(){}
}
