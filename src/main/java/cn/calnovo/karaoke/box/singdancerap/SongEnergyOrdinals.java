/*
 * Maps each SongEnergy ordinal to a case number, 1 to 3 in CALM, NORMAL, HIGH order, for int
 * switches. A newly added constant reads 0 until given an entry here.
 */
package cn.calnovo.karaoke.box.singdancerap;

public final class SongEnergyOrdinals {
    public static final int[] $SwitchMap$cn$calnovo$karaoke$box$singdancerap$SongEnergy = new int[SongEnergy.values().length];

    static {
        $SwitchMap$cn$calnovo$karaoke$box$singdancerap$SongEnergy[SongEnergy.CALM.ordinal()] = 1;
        $SwitchMap$cn$calnovo$karaoke$box$singdancerap$SongEnergy[SongEnergy.NORMAL.ordinal()] = 2;
        $SwitchMap$cn$calnovo$karaoke$box$singdancerap$SongEnergy[SongEnergy.HIGH.ordinal()] = 3;
    }
}
