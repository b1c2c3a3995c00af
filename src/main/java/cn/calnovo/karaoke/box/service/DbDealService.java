package cn.calnovo.karaoke.box.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.orhanobut.logger.Logger;

import cn.calnovo.karaoke.box.model.response.MusicListInfoBean;
import cn.calnovo.karaoke.box.model.response.MusicInfo_Table;
import cn.calnovo.karaoke.box.storage.CollectionCache;
import cn.calnovo.karaoke.box.storage.MusicFileManager;

/**
 * Brings the song table in line with the files on disk, once per start of the main screen: a song
 * marked as downloaded (state 100 or 3) whose file is gone (cache limit, cleanup, a removed
 * volume) is marked not downloaded again.
 */
public class DbDealService extends Service {

    public static void start(Context context) {
        context.startService(new Intent(context, DbDealService.class));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        new Thread(() -> {
            try {
                for (MusicListInfoBean.MusicInfo info : CollectionCache.selectMusicInfo()
                        .where(MusicInfo_Table.down_state.in(100, 3)).queryList()) {
                    if (MusicFileManager.getInstance().getPlayPath(info.getSerialNo()) == null) {
                        CollectionCache.updateDownState(info.getSerialNo(), 0);
                    }
                }
            } catch (Exception e) {
                Logger.d(e.toString());
            }
            stopSelf(startId);
        }, "db-deal").start();
        return START_NOT_STICKY;
    }
}
