package cn.calnovo.karaoke.box.dialog.custom;

import cn.calnovo.karaoke.box.dialog.UniversalRxDialog;

/**
 * A CustomView that needs the dialog it sits in (to dismiss it or reach its buttons).
 */
public interface DialogAware {
    void bindDialog(UniversalRxDialog dialog);
}
