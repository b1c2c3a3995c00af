/*
 * Maps each HeartRateDataSource ordinal to a case number, 1 to 3 in BLE, UDP, MINI_PROGRAM order,
 * for int switches. Any constant added later reads 0 until it gets an entry.
 */
package cn.calnovo.karaoke.box.singdancerap;

public final class HeartRateDataSourceSwitch {
    public static final int[] $SwitchMap$cn$calnovo$karaoke$box$singdancerap$HeartRateDataSource = new int[HeartRateDataSource.values().length];

    static {
        $SwitchMap$cn$calnovo$karaoke$box$singdancerap$HeartRateDataSource[HeartRateDataSource.BLE.ordinal()] = 1;
        $SwitchMap$cn$calnovo$karaoke$box$singdancerap$HeartRateDataSource[HeartRateDataSource.UDP.ordinal()] = 2;
        $SwitchMap$cn$calnovo$karaoke$box$singdancerap$HeartRateDataSource[HeartRateDataSource.MINI_PROGRAM.ordinal()] = 3;
    }
}
