package cn.calnovo.karaoke.box.dialog.base;

/**
 * Settings of a BaseRxDialog: its priority against the dialogs already showing (see DialogUtils)
 * and whether its window takes keys and touches.
 */
public class DialogConfig {
    public RxDialogPriority priority = RxDialogPriority.LEVEL_PROMPT;
    public boolean touchable = true;
}
