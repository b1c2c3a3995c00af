package cn.calnovo.karaoke.box.mvp;

/**
 * Loading, error and warning feedback, plus enabled and visible state, for one screen.
 */
public interface LoadingView {

    void showLoading();//Display a wait

    void showError(int code, String msg);

    void showWarning(int code, String msg);

    void hideLoading();//Hide the wait

    void setEnabled(boolean enabled);

    void setVisible(boolean visible);

}
