/*
 * Lazily created singleton music downloader on one thread. setupEngine registers a resolver that
 * takes a string, asks the API for that song's download information with a flag set when playback
 * dispatch is LOOP, and returns the URL it parses out. Each failure is logged and turned into a
 * null result; API statuses -1 and 4000 also post a KaraokeError carrying that status on EventBus.
 */
package cn.calnovo.karaoke.box.downloader;

import android.text.TextUtils;

import c.c.a.c.g;

import cn.calnovo.karaoke.box.api.BoxApi;
import cn.calnovo.karaoke.box.model.net.KaraokeData;
import cn.calnovo.karaoke.box.model.net.KaraokeError;
import cn.calnovo.karaoke.box.model.response.MusicDownloadInfo;
import cn.calnovo.karaoke.box.player.advise.PlayDispatcherType;
import cn.calnovo.karaoke.box.player.core.PlayerManager;

import com.alibaba.fastjson.JSON;
import com.calnovo.sdk.util.StringUtils;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;

public class MusicDownloader extends AbstractDownloader {

    private volatile static MusicDownloader instance = null;

    private MusicDownloader() {
        super(DownloadType.MUSIC);
    }

    public static MusicDownloader getInstance() {
        if (instance == null) {
            synchronized (MusicDownloader.class) {
                if (instance == null) {
                    instance = new MusicDownloader();
                }
            }
        }
        return instance;
    }

    @Override
    void setupEngine() {
        getEngine().p(new g() {

            @Override
            public String a(String s) {
                boolean isLoop = PlayerManager.getInstance().getDispatcherType() == PlayDispatcherType.LOOP;
                Call<KaraokeData> data = BoxApi.getInstance().getApiService().getMusicUrl(s, isLoop);
                String localURl = "";
                try {
                    // execute() blocks on the network, on whatever thread the engine calls this
                    // resolver.
                    KaraokeData karaokeData = data.execute().body();
                    // A response without a body counts as no address.
                    if (karaokeData == null) {
                        throw new RuntimeException("未获取到下载地址");
                    }
                    if (karaokeData.getStatus() == -1) {
                        KaraokeError error = new KaraokeError();
                        error.setStatus(-1);
                        EventBus.getDefault().post(error);
                        throw new RuntimeException("Vip到期");
                    }else if(karaokeData.getStatus() == 4000){
                        KaraokeError error = new KaraokeError();
                        error.setStatus(4000);
                        EventBus.getDefault().post(error);
                        throw new RuntimeException("未获取到下载地址");
                    } else if (TextUtils.isEmpty(karaokeData.getData())) {
                        throw new RuntimeException("未获取到下载地址");
                    } else {
                        // The data field is a JSON string parsed with fastjson into
                        // MusicDownloadInfo.
                        MusicDownloadInfo downloadInfo = JSON.parseObject(karaokeData.getData(), MusicDownloadInfo.class);
                        com.orhanobut.logger.Logger.e("interceptor-->url:" + downloadInfo.getUrl());
                        localURl = downloadInfo.getUrl();
                    }
                } catch (Exception e) {
                    // The exceptions thrown above end here too, so every failure leaves localURl
                    // empty.
                    com.orhanobut.logger.Logger.d(e.toString());
                }
                // localURl is returned only when StringUtils.isValid accepts it; otherwise the
                // result is null.
                return StringUtils.isValid(localURl) ?  localURl  : null ;
            }
        });
    }


}
