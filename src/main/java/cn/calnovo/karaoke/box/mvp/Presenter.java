package cn.calnovo.karaoke.box.mvp;

/**
 * Presenter that is attached to and detached from a RequestView
 */
public interface Presenter<V extends RequestView> {
    void detachView();
    /**
     * BasePresenter keeps this view until detachView sets it to null.
     */
    void attachView(V view);
}
