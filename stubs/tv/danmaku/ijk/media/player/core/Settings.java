package tv.danmaku.ijk.media.player.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for ijkplayer's stored player settings: the player type (1 system, 2 ijk, 3 Exo) and
 * the render type, kept in shared preferences.
 */
public class Settings {
    private final SharedPreferences prefs;

    public Settings(Context context) {
        prefs = context.getSharedPreferences("ijk_settings", Context.MODE_PRIVATE);
    }

    public int getPlayer() {
        return prefs.getInt("player", 1);
    }

    public void setPlayer(int player) {
        prefs.edit().putInt("player", player).apply();
    }

    public int getRender() {
        return prefs.getInt("render", 1);
    }

    public void setRender(int render) {
        prefs.edit().putInt("render", render).apply();
    }
}
