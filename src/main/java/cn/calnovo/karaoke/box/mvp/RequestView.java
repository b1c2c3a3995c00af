package cn.calnovo.karaoke.box.mvp;

/*
Use to handle request success and failure
 */
public interface RequestView {

    void onRequestFailed(int code,String msg);

    /**
     * Called before a request; showLoading carries the caller's refresh flag, or true on a first
     * page.
     */
    void onRequestPrepared(boolean showLoading);

    void onRequestSuccess();

}
