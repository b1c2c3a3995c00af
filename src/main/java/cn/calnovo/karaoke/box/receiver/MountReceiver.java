package cn.calnovo.karaoke.box.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.calnovo.karaoke.box.storage.MusicFileManager;

/**
 * A storage volume was mounted, unmounted or ejected: the song store measures its volumes again.
 */
public class MountReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        MusicFileManager.getInstance().updateStorageInfoListData();
    }
}
