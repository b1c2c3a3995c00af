/*
 * Keeps one process-wide volume value as a fraction of a maximum of 1.0, converts it to and from a
 * 0–100 percentage, and pushes each change to PlayerManager.
 */
package cn.calnovo.karaoke.box.utils;

import cn.calnovo.karaoke.box.player.core.PlayerManager;

/**
 * 音量管理类
 */
public class VolumeManager {

    /**
     * volatile lets the double-checked lock in getInstance publish a fully built instance to other
     * threads.
     */
    private static volatile VolumeManager instance;

    // 当前音量 (0.xx ~ 1.0)
    private float volume = 1.0f;

    public static VolumeManager getInstance() {
        if (instance == null) {
            synchronized (VolumeManager.class) {
                if (instance == null) {
                    instance = new VolumeManager();
                }
            }
        }
        return instance;
    }

    /**
     * 获取音量百分比 (0-100)
     */
    public int getVolumePercent() {
        // The result is rounded to the nearest integer. A volume of 0.567 gives 57.
        return Math.round(getVolume() * 100 / getMaxVolume());
    }
    /**
     * 获取当前音量 (0.xx ~ 1.0)
     */
    public float getVolume() {
        return volume;
    }
    /**
     * 获取最大音量
     */
    public float getMaxVolume() {
        return 1.0f;
    }
    /**
     * 设置音量百分比 (0-100)
     */
    public int setVolumePercent(int percent) {
        // Example: 57 gives 57 * 1.0 / 100 = 0.57, which is stored and sent to the player as is,
        // and the returned percent is recomputed from it, giving 57 again. Before any call the
        // volume is 1.0, which reports 100.
        volume = percent * getMaxVolume() / 100;
        PlayerManager.getInstance().setMusicVolume(volume);
        return getVolumePercent();
    }
}
