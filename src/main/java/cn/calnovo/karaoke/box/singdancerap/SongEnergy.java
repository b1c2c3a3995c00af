/*
 * Three energy levels a song can carry, from calm to high.
 */
package cn.calnovo.karaoke.box.singdancerap;

public enum SongEnergy {
    CALM,
    NORMAL,
    HIGH
}
