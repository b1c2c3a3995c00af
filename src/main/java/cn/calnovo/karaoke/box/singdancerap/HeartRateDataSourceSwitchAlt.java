/*
 * Second ordinal-to-case table for HeartRateDataSource, with values identical to
 * HeartRateDataSourceSwitch. Entries are keyed by constant rather than position, so reordering the
 * enum keeps them correct.
 */
package cn.calnovo.karaoke.box.singdancerap;

public final class HeartRateDataSourceSwitchAlt {
    public static final int[] $SwitchMap$cn$calnovo$karaoke$box$singdancerap$HeartRateDataSource = new int[HeartRateDataSource.values().length];

    static {
        $SwitchMap$cn$calnovo$karaoke$box$singdancerap$HeartRateDataSource[HeartRateDataSource.BLE.ordinal()] = 1;
        $SwitchMap$cn$calnovo$karaoke$box$singdancerap$HeartRateDataSource[HeartRateDataSource.UDP.ordinal()] = 2;
        $SwitchMap$cn$calnovo$karaoke$box$singdancerap$HeartRateDataSource[HeartRateDataSource.MINI_PROGRAM.ordinal()] = 3;
    }
}
