package cn.calnovo.karaoke.box.dialog.base;

/**
 * Priority passed through DialogConfig to DialogUtils.isAllowed.
 */
public enum RxDialogPriority {
    LEVEL_PROHIBIT,//阻止级别
    LEVEL_FUNCTION,//功能级别
    LEVEL_PROMPT//提示级别
}
