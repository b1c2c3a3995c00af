/*
 * Holds the attached view and one CompositeDisposable for the presenter's lifetime; a null view
 * means detached, which callbacks check through isViewAttached. detachView clears the disposables,
 * which leaves the container usable, so the presenter can be attached and load again.
 */
package cn.calnovo.karaoke.box.mvp;

import io.reactivex.disposables.CompositeDisposable;

public class BasePresenter<V extends RequestView> implements Presenter<V> {
    private V view;
    private CompositeDisposable disposables;

    public BasePresenter(CompositeDisposable disposables) {
        this.disposables = disposables;
    }

    @Override
    public void detachView() {
        disposables.clear();//Cancel all Disposables of the current page
        view = null;
    }

    @Override
    public void attachView(V view) {
        this.view = view;
    }

    public CompositeDisposable getDisposables() {
        return disposables;
    }

    public V getView() {
        return view;
    }

    public boolean isViewAttached() {
        return view != null;
    }
}
