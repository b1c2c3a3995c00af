package cn.calnovo.karaoke.box.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Price text for the payment page.
 */
public class PermissionUtil {
    private static final PermissionUtil instance = new PermissionUtil();

    public static PermissionUtil getInstance() {
        return instance;
    }

    /**
     * Two decimals, rounded half up, so that differences such as 49.9 - 30 show as "19.90" and not
     * as a long binary fraction; 30 gives "30.00".
     */
    public String formatPrice(double price) {
        return BigDecimal.valueOf(price).setScale(2, RoundingMode.HALF_UP).toPlainString();
    }
}
