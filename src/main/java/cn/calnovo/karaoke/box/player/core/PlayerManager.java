/*
 * Fronts the karaoke player: playback calls go to a PlayerControl set once by init, while
 * play-list and play-model queries go to whichever play queue (normal, loop or song list) is
 * active. A song is started by serial number through playSerialNo. That method either plays a
 * local file at once or fetches song data on an IO thread, turns the returned URL into a
 * CreatePlayInfo and ends in createPlay. createPlay can rewrite the URL through a local
 * HttpProxyCacheServer, whose cache callbacks come back to onCacheAvailable. Shared state includes
 * the active queue, the current play record, the last create info, a restore snapshot and timing
 * fields that throttle and delay requests.
 */
package cn.calnovo.karaoke.box.player.core;

import android.text.TextUtils;

import cn.calnovo.karaoke.box.app.App;
import cn.calnovo.karaoke.box.base.AppSettings;
import cn.calnovo.karaoke.box.storage.PreferenceStore;
import cn.calnovo.karaoke.box.storage.CollectionCache;
import cn.calnovo.karaoke.box.consts.Preference;
import cn.calnovo.karaoke.box.device.RecorderManager;
import cn.calnovo.karaoke.box.downloader.MusicDownloadManager;
import cn.calnovo.karaoke.box.model.event.EventCacheComplete;
import cn.calnovo.karaoke.box.model.event.EventDialog;
import cn.calnovo.karaoke.box.model.event.EventMediaStatus;
import cn.calnovo.karaoke.box.model.event.EventWebDialog;
import cn.calnovo.karaoke.box.model.net.DyDialogBean;
import cn.calnovo.karaoke.box.model.net.KaraokeData;
import cn.calnovo.karaoke.box.model.net.KaraokeError;
import cn.calnovo.karaoke.box.model.response.MusicDownloadInfo;
import cn.calnovo.karaoke.box.model.response.MusicListInfoBean.MusicInfo;
import cn.calnovo.karaoke.box.open.R;
import cn.calnovo.karaoke.box.player.advise.CreatePlayInfo;
import cn.calnovo.karaoke.box.player.advise.PlayDispatcherType;
import cn.calnovo.karaoke.box.player.advise.PlayModel;
import cn.calnovo.karaoke.box.player.advise.PlayTrack;
import cn.calnovo.karaoke.box.player.advise.PlayAdvise;
import cn.calnovo.karaoke.box.player.advise.PlayerPrepare;
import cn.calnovo.karaoke.box.player.advise.PlayingRecord;
import cn.calnovo.karaoke.box.player.advise.RestorePlay;
import cn.calnovo.karaoke.box.player.notice.NoticeManager;
import cn.calnovo.karaoke.box.playback.PlaybackController;
import cn.calnovo.karaoke.box.playback.PlayerControl;
import cn.calnovo.karaoke.box.storage.MusicFileManager;
import cn.calnovo.karaoke.box.storage.StorageInfo;
import cn.calnovo.karaoke.box.track.TrackManager;
import cn.calnovo.karaoke.box.utils.EventPoster;
import cn.calnovo.karaoke.box.utils.kotlin.ConfigInfoUtil;
import cn.calnovo.karaoke.box.utils.kotlin.NetSpeedUtil;
import cn.calnovo.track.TrackType;

import com.alibaba.fastjson.JSON;
import com.danikula.videocache.CacheListener;
import com.danikula.videocache.CustomDnsResolver;
import com.danikula.videocache.HttpProxyCacheServer;
import com.danikula.videocache.strategy.Strategy;
import com.calnovo.sdk.util.StringUtils;
import com.raizlabs.android.dbflow.config.FlowManager;

import com.orhanobut.logger.Logger;

import io.reactivex.disposables.Disposable;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * 播放器管理，根据具体的队列分发实现的不同播放逻辑
 */
public class PlayerManager implements PlayerControl, PlaybackController, CacheListener {

    /**
     * Holds at most one entry, from download URL to etag, because cacheDownloadUrl clears it
     * before each put; onCacheAvailable reads it to tell a finished song download from other
     * cached files.
     */
    private ConcurrentHashMap<String,String> downloadUrlMap = new ConcurrentHashMap<>();

    /**
     * Snapshot kept by saveRestorePlay so that a later restorePlay(null) can use it; restorePlay
     * clears it once consumed.
     */
    private RestorePlay restoreData;
    /**
     * Last CreatePlayInfo handed to the player, already holding the proxy-rewritten file path.
     */
    private CreatePlayInfo createPlayInfo;
    
    private static PlayerManager             	 instance;
    /**
     * The real player every control call is forwarded to; it is null before init, and each
     * forwarding method then returns a default value instead.
     */
    private PlayerControl 								      playerControl;
    /**
     * The active play queue; switchDispatcher replaces it, and every list, model and track query
     * goes through it.
     */
    private PlaybackController 							     		 playModelProvider;
    /**
     * Built in init with the three queues; switchDispatcher only accepts queues that are keys
     * here, so it needs init to have run first.
     */
    private Map<BasePlayQueue, PlayDispatcherType>           		 dispatcherMap;
    private PlayDispatcherType               					 	 dispatcherType;

    /**
     * Record of the song now started, used to count a play for normal-queue songs once the next
     * song begins; prepareMusicInfo replaces it on every createPlay.
     */
    private PlayingRecord										 	 playingInfo;

    private HttpProxyCacheServer                                      proxyServer;
    private boolean													  initialized = false;
    private boolean													  paused;
    /**
     * True while a song-data request is outstanding; it is cleared by onComplete, onError or
     * cancelRequest, but not by a null onNext.
     */
    public volatile boolean requesting = false;
    /**
     * Double-checked locking: the unsynchronized check skips the lock once the instance exists,
     * and the second check inside the lock stops two threads from both constructing it.
     */
    public static PlayerManager getInstance()
    {
        if(null == instance)
        {
            synchronized (PlayerManager.class)
            {
                if(null == instance)
                {
                    instance = new PlayerManager();
                }
            }
        }
        return instance;

    }
    
    private PlayerManager()
    {

    }

    /**
     * Sets the cache limits as high as long and int allow, so the builder's size and count limits
     * never come into play.
     */
    private HttpProxyCacheServer.Builder  newProxyBuilder(){
        return new HttpProxyCacheServer.Builder(FlowManager.getContext())
                .maxCacheSize(Long.MAX_VALUE)
                .maxCacheFilesCount(Integer.MAX_VALUE);
    }
    
    /**
     * The DNS mode preference picks a resolver: "0", any value that does not parse, or any number
     * outside 1..3 keeps the default resolver. Otherwise mode n uses entry n-1 of the array, so
     * "2" selects the second entry.
     */
    private HttpProxyCacheServer    createProxyServer()
    {
	    String[] dns = new String[]{
			    "223.6.6.6",
			    "119.29.29.29",
			    "180.76.76.76"
	    };

        Logger.e("player---->newProxy");
        String mode = PreferenceStore.getInstance().getString(Preference.USER_DNS_MODE, "0");
        int index = 0;
        try {
            index = Integer.parseInt(mode);
        } catch (Exception e) {
            e.printStackTrace();
        }

        HttpProxyCacheServer.Builder builder;
        if (index == 0 || index - 1 >= dns.length || index - 1 < 0) {
            builder = newProxyBuilder();
        } else {
            builder = newProxyBuilder().dns(new CustomDnsResolver(dns[index - 1]));
        }

	    return builder.build();

    }
    
    /**
     * Returns the URL the player should open: the original path when the proxy is off. With the
     * proxy on, it returns the proxy URL for the possibly rewritten file path, or an empty string
     * if no proxy server exists. createPlay stores the result as the file path.
     */
    private String preparePlayUrl(CreatePlayInfo createPlayInfo)
    {
        String oriUrl = createPlayInfo.getOriginalPath();
        if(!createPlayInfo.isUseProxy())//不使用代理服务
        {
            Logger.e("player---->preparedPlayUrl:不用代理:"+oriUrl);
            return oriUrl;
        }
        else
        {
            String ret = "";
            Logger.e("player---->preparedPlayUrl:使用代理");
            Strategy  strategy = AppSettings.getInstance().getCacheStrategy();
            // A missing cache strategy is treated as no caching, so the strategy checks below
            // never see null.
            strategy = null == strategy ? Strategy.WithOut : strategy;
            createPlayInfo.setStrategy(strategy);
            // This may swap the file path to a local copy or downgrade the strategy, so it must
            // run before the proxy URL is built from getFilePath.
            configCacheStrategy(createPlayInfo);
            ensureProxyAlive();
            if(null != proxyServer) {

                Logger.e("player---->preparedPlayUrl:isAlive->" + proxyServer.isAlive());
                ret = proxyServer.getProxyUrl(createPlayInfo.getFilePath(), false);
                // The cache listener is registered only when the file path still equals the
                // original URL. When configCacheStrategy switched to a local file there is no
                // download to report.
                if (createPlayInfo.getStrategy() == Strategy.With &&
                        createPlayInfo.getFilePath().equals(createPlayInfo.getOriginalPath())){
                    proxyServer.registerCacheListener(this, oriUrl);
                }
                Logger.e("player---->preparedPlayUrl:代理地址->"+ret);
            }
            return ret;
        }
    }

    /**
     * requesting is reset only when a live request was actually disposed; with no request it keeps
     * its current value.
     */
    private void cancelRequest()
    {
        if(requestDisposable != null && !requestDisposable.isDisposed())
        {
            requestDisposable.dispose();
            requesting = false;
        }
    }

    /**
     * Fallback when the network path fails: it records a check-fail event, then plays the local
     * copy if MusicFileManager has one. Otherwise it shows a timeout toast and posts a
     * KaraokeError with status -100.
     */
    private void handlePlayFailure(String serialNo) {
        TrackManager.getInstance().trackEvent(TrackType.music_check_fail, serialNo, "2", App.getInstance().isOnlineFirst()?"1":"0");
        String path = MusicFileManager.getInstance().getPlayPath(serialNo);
        if (!TextUtils.isEmpty(path)) {
            CreatePlayInfo info = new CreatePlayInfo(serialNo, path, AppSettings.getInstance().isUseProxy(), AppSettings.getInstance().getCacheStrategy());
            createPlay(info);
        } else {
            EventPoster.showToastResId(R.string.video_load_time_out);
            KaraokeError error = new KaraokeError();
            error.setErrorMsg(App.getInstance().getString(R.string.play_error_url));
            error.setStatus(-100);
            org.greenrobot.eventbus.EventBus.getDefault().post(error);
        }
    }

    /**
     * Synchronized with createPlay; the finally block nulls the field even when shutdown throws,
     * so the next ensureProxyAlive always builds a fresh server.
     */
    private synchronized void closeProxyServer(){
        Logger.e("player---->closeServer");
        try {
            if (null != proxyServer) {
                proxyServer.shutdown();
            }
        }catch (Exception e) {
            Logger.d(e.toString());
        } finally {
            proxyServer = null;
        }

    }

    /**
     * Acts only for the With strategy and for paths not starting with the file separator, so
     * absolute local paths are left alone. An existing local copy becomes the file path. Otherwise
     * the disk with the most available space gets disk-usage settings; for root "/mnt/a" the data
     * is "FILE_COUNT&2147483647&/mnt/a". With no disk the strategy drops to WithOut.
     */
    private void configCacheStrategy(CreatePlayInfo createPlayInfo) {
        if(createPlayInfo.getStrategy() == Strategy.With) {
            String originWay = createPlayInfo.getOriginalPath();
            if (!originWay.startsWith(File.separator)) {
                String path = MusicFileManager.getInstance().getPlayPath(createPlayInfo.getSerialNo());

                if (!TextUtils.isEmpty(path)) {
                    Logger.e("player---->configCacheStrategy:本地文件存在修改filePath:" + path);
                    createPlayInfo.setFilePath(path);
                } else {

                    // Storage info is refreshed first so that the device choice below sees newly
                    // attached or removed disks.
                    MusicFileManager.getInstance().updateStorageInfoListData();
                    StorageInfo info = MusicFileManager.getInstance().getAvailableMaxTotalDevice();

                    if (null != info) {
                        Logger.e("player---->configCacheStrategy:找到可用设备:" + info);

                        String path2 = MusicFileManager.getInstance().getDefaultStoreRootPath(info);
                        createPlayInfo.setDiskUsage("DISK_USAGE");
                        createPlayInfo.setDiskUsageData("FILE_COUNT&" + Integer.MAX_VALUE + "&" + path2);
                    } else {
                        Logger.e("player---->configCacheStrategy:当前没有可用设备:Strategy.WithOut");
                        MusicFileManager.getInstance().releaseStorage();
                        createPlayInfo.setStrategy(Strategy.WithOut);
                    }
                }
            }
        }
    }

    /**
     * Creates the server if missing, then tries up to three times to replace a server that reports
     * not alive, waiting 300 ms between shutdown and re-creation. The third new server is not
     * checked again. shutdownClients is then called on whichever server is current.
     */
    private void ensureProxyAlive() {
		if (proxyServer == null) {
			Logger.e("player--dealProxy-->proxyServer == null");

			proxyServer = createProxyServer();
		}

        for(int i = 0;i < 3; ++i)
        {
            if(!proxyServer.isAlive())
            {
                Logger.e("player--dealProxy-->!proxyServer.isAlive()");
                closeProxyServer();
                try {
                    Thread.sleep(300);
                }catch (Exception e)
                {
                    Logger.e("player--dealProxy-->!proxyServer.isAlive()--InterruptedException:"+e);
                }
                proxyServer = createProxyServer();
            }
            else
            {
                Logger.e("player--dealProxy-->!proxyServer.isAlive()-------------break");
                break;
            }
        }
        proxyServer.shutdownClients();
    }

    /**
     * Time of the last accepted playFromModel; restartPlay sets it to 0 so the one-second throttle
     * lets the next call through.
     */
    private long lastPlayTime;
    private long lastDelayTime;
    /**
     * Set only by the first playSerialNo call and never reset after that.
     */
    private long firstRequestTime = 0;
    private Disposable requestDisposable;
    /**
     * Creation time in milliseconds followed by the serial number, so time 12345 and serial "A7"
     * give "12345A7". Each createPlay gives a new value, which the request callback uses to tell
     * whether a play was started.
     */
    private String playingId;

    /**
     * Spaces out bursts of requests: a call more than 600 ms after the previous call gets 0 delay,
     * otherwise 600 ms. Calls at 1000 and 1400 ms give 600; calls at 1000 and 2000 ms give 0. The
     * timestamp is updated on every call, so a steady burst keeps getting 600.
     */
    private long calcRequestDelay() {
        long delay = 600;
        long time = System.currentTimeMillis();
        if( time - lastDelayTime > delay)
        {
            delay = 0;
        }
        lastDelayTime = time;
        return delay;
    }

    private void cacheDownloadUrl(String originalUrl,String childUrl)
    {
        // Cleared before the empty check, so a call with an empty URL or etag also removes the
        // previous entry.
        downloadUrlMap.clear();
        if(StringUtils.isEmpty(originalUrl) || StringUtils.isEmpty(childUrl))
        {
            return;
        }
        downloadUrlMap.put(originalUrl,childUrl);
    }

    public void replayCurrentModel() {
        if (playModelProvider != null) {
            restartPlay(playModelProvider.getPlayModel());
        }
    }

    /**
     * Resetting lastPlayTime lets this call pass playFromModel's one-second throttle, which would
     * otherwise drop a replay right after a play.
     */
    public void restartPlay(PlayModel model) {
        if (playModelProvider != null) {
	        lastPlayTime = 0;
	        playFromModel(model);
        }
    }

    public CreatePlayInfo getCreatePlayInfo() {
        return createPlayInfo;
    }

    public String getDownloadUrl(String originalUrl)
    {
        if(StringUtils.isEmpty(originalUrl))
            return null;
        return downloadUrlMap.get(originalUrl);
    }

    @Override
    public RestorePlay saveRestorePlay() {
        if (playerControl == null) {
            return null;
        }

        // A player already released (by an earlier save: the splash's) gives none: the snapshot not yet restored stays.
        RestorePlay data = playerControl.saveRestorePlay();
        // The proxy is closed on every save, and ensureProxyAlive re-creates it on the next
        // proxied play.
        if (data != null) restoreData = data;
        closeProxyServer();
        return restoreData;
    }

    @Override
    public synchronized void createPlay(CreatePlayInfo createPlayInfo) {
        if (playerControl == null || createPlayInfo == null || createPlayInfo.invalid()) return;
        // A normal-queue song is counted once: playingInfo is nulled here or in the request's
        // onStart, whichever comes first. A record with an empty serial number is left in place.
        if(null != playingInfo && playingInfo.type == PlayDispatcherType.NORMAL)
        {
            if(!TextUtils.isEmpty(playingInfo.musicInfo.getSerialNo())) {
                playingInfo.musicInfo.playTimesAdd();
                playingInfo.musicInfo.update();
                CollectionCache.recordPlay(playingInfo.musicInfo.getSerialNo());
                playingInfo = null;
            }
        }
	    AppSettings.getInstance().onStateChanged(1);
        // Assigned before preparePlayUrl so that a request callback comparing ids sees that a play
        // was started even if URL preparation throws.
        playingId = System.currentTimeMillis() + createPlayInfo.getSerialNo();
	    prepareMusicInfo(createPlayInfo.getSerialNo());
        Logger.e("player---->playerCreatePlay--创建前:"+createPlayInfo.toString());
        String playUrl = preparePlayUrl(createPlayInfo);//预处理
        createPlayInfo.setFilePath(playUrl);
        Logger.e("player---->playerCreatePlay--创建后:"+createPlayInfo.toString());
        this.createPlayInfo = createPlayInfo;
	    NetSpeedUtil.Companion.getInstance().reset();
        playerControl.createPlay(createPlayInfo);
    }

    public PlayDispatcherType getDispatcherType() {
        return dispatcherType;
    }

    @Override
    public void setProgress(int progress) {
        if (playerControl == null) return;
        playerControl.setProgress(progress);
    }

    public String getPlayingId() {
        return playingId;
    }

    public PlayingRecord getPlayingRecord()
    {
	    return playingInfo;
    }

    /**
     * Runs once until release clears initialized; a null player is ignored, so calls made before a
     * real init still see a null playerControl.
     */
    public synchronized void init(PlayerControl playerControl)
    {
	    if(initialized || playerControl == null) return;
        this.playerControl 	 	  = playerControl;
        dispatcherMap 	   		  = new ConcurrentHashMap<>();
        NormalPlayQueue 	 normalQueue 	  = NormalPlayQueue.getInstance();
        LoopPlayQueue 		 loopQueue 	  = LoopPlayQueue.getInstance();
        SongListPlayQueue	 ambienceManager 	  = SongListPlayQueue.getInstance();


        // Only the normal and loop queues are told to reload their lists; the song-list queue is
        // registered without that call.
        normalQueue.onPlayListChanged();
        loopQueue.onPlayListChanged();

        dispatcherMap.put(normalQueue, PlayDispatcherType.NORMAL);
        dispatcherMap.put(loopQueue, PlayDispatcherType.LOOP);
        dispatcherMap.put(ambienceManager, PlayDispatcherType.SongList);

        // Picks the first queue that has songs, so the manager has an active queue straight after
        // init.
        hasAvailableDispatcher();

	    // Called only for its side effect of creating the history loader singleton.
	    PlayHistoryLoader.getInstance();

	    initialized = true;
    }

    @Override
    public void setMusicVolume(float volume) {
        if (playerControl == null) return;
        playerControl.setMusicVolume(volume);
    }

	public boolean isCurrentMusic(MusicInfo musicInfo) {
		if (musicInfo == null) {
			return false;
		}
		MusicInfo info = getCurrentMusicInfo();
		if (info == null) {
			return false;
		}
		return TextUtils.equals(musicInfo.getSerialNo(), info.getSerialNo());
	}

	public boolean isPaused() {
		return paused;
	}

	/**
	 * False both when no queue is active and when the active queue's list is empty.
	 */
	public boolean hasMusic() {
		List<MusicInfo> list = getPlayList();
		return list != null && !list.isEmpty();
	}

	public MusicInfo getFirstMusic() {
		return hasMusic() ? getPlayList().get(0) : null;
	}

	/**
	 * True while the player has nothing prepared or preparing.
	 */
	public boolean isIdle() {
		PlayAdvise state = getPlayerState();
		return state == null || state.prepareState == null || state.prepareState == PlayerPrepare.NO_PREPARE;
	}

	public boolean isPreparing() {
		PlayAdvise state = getPlayerState();
		return state != null && state.prepareState == PlayerPrepare.PREPARING;
	}

	/**
	 * initialized is cleared first so that isInitialized reports false while teardown runs.
	 * saveRestorePlay keeps a snapshot for the next restorePlay and also closes the proxy.
	 * playerControl and dispatcherMap stay set.
	 */
	public void release()
    {
    	initialized = false;
        cancelRequest();
        if (dispatcherMap != null) {
            for(BasePlayQueue queue : dispatcherMap.keySet())
            {
	            queue.reset();
            }
        }
	    saveRestorePlay();
	    PlayHistoryLoader.getInstance().cancel();
	    NoticeManager.getInstance().release();
	    downloadUrlMap.clear();
    }

    public synchronized boolean isInitialized()
    {
    	return initialized;
    }

    public void restartCurrentModel() {
		if (playModelProvider != null) {
			playFromModel(playModelProvider.getPlayModel());
		}
	}

	@Override
    public int getPlayProgress() {
        if (playerControl == null) return 0;
        return playerControl.getPlayProgress();
    }

    /**
     * A play during recording first posts a dialog event, but the play still goes ahead. With an
     * empty list, replay happens only when a different queue was switched in, so the recursion
     * through replayCurrentModel stops. Calls within one second of the last accepted one are
     * dropped.
     */
    public void playFromModel(PlayModel model) {
        if (RecorderManager.getInstance().isRecording()) {
            org.greenrobot.eventbus.EventBus.getDefault().post(new EventDialog(4));
        }
	    List<MusicInfo> list = getPlayList();
	    if (list == null || list.size() == 0) {
	    	if (hasAvailableDispatcher()) {
	    		replayCurrentModel();
		    }
	    	return;
	    }
        if (System.currentTimeMillis() - lastPlayTime < 1000) return;

        lastPlayTime = System.currentTimeMillis();
	    // The download manager is told about the song that is current before next() advances the
	    // queue.
	    MusicDownloadManager.getInstance().play(getCurrentMusicInfo());
	    MusicInfo   info = next(model);
        if (info != null) {
			// The old song is stopped only when there is a next song; when next() returns nothing,
			// the current playback keeps running while another queue is tried.
			stopPlay();
	        playSerialNo(info.getSerialNo());
        } else if (hasAvailableDispatcher()) {
	        replayCurrentModel();
        }
    }

	public void resetDispatcher() {
		dispatcherType = null;
	}

	/**
	 * Returns false for an unknown queue or when its type is already active, so switching to the
	 * same queue is a no-op. With model set, the new queue takes over the old queue's play model
	 * and track. With track also set, it takes the loop queue's current song as well.
	 */
	public boolean switchDispatcher(BasePlayQueue dispatcher, boolean model, boolean track) {
		if (null == dispatcher || !dispatcherMap.containsKey(dispatcher)) {
			return false;
		}
		PlayDispatcherType type = dispatcherMap.get(dispatcher);
		if (type == dispatcherType) {
			return false;
		}
		dispatcherType = type;
		dispatcher.resetDefaults();
		if (model && playModelProvider != null) {
			dispatcher.setPlayModel(playModelProvider.getPlayModel());
			dispatcher.setPlayTrack(playModelProvider.getCurrentTrack());
			if (track) {
				dispatcher.setCurrentInfo(LoopPlayQueue.getInstance().getCurrentMusicInfo());
			}
		}
		playModelProvider = dispatcher;
		return true;
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	/**
	 * Always replaces playingInfo with a new record, even when the song is not found, in which
	 * case type and musicInfo stay unset.
	 */
	public void prepareMusicInfo(String serialNo)
	{
		if (playModelProvider == null) return ;

		playingInfo 			= new PlayingRecord();
		MusicInfo info = playModelProvider.findBySerialNo(serialNo);


		if (info != null) {
			playingInfo.type = dispatcherType;
			playingInfo.musicInfo = info;
		}
	}

	@Override
    public PlayModel getPlayModel() {
        if (playModelProvider == null) return null;
        return playModelProvider.getPlayModel();
    }

    @Override
    public PlayModel switchPlayModel() {
        if (playModelProvider == null) return null;
        return playModelProvider.switchPlayModel();
    }

    @Override
    public void pause() {
        if (playerControl == null) return;
        playerControl.pause();
	    AppSettings.getInstance().onStateChanged(2);
    }

    @Override
    public void setPlayModel(PlayModel model) {
        if (playModelProvider == null) return;
        playModelProvider.setPlayModel(model);
    }

    @Override
    public MusicInfo findBySerialNo(String serialNo) {
        if (playModelProvider == null) return null;
        return playModelProvider.findBySerialNo(serialNo);
    }

    @Override
    public int getDuration() {
        if (playerControl == null) return 0;
        return playerControl.getDuration();
    }

    @Override
    public List<MusicInfo> getPlayList() {
        if (playModelProvider == null) return null;

        return playModelProvider.getPlayList();

    }

    @Override
    public MusicInfo getCurrentMusicInfo() {
        if (playModelProvider == null) return null;
	    return playModelProvider.getCurrentMusicInfo();
    }

    @Override
    public PlayTrack switchTrack() {
	    // Both the player and a queue are needed, because the queue chooses the track and the
	    // player applies it.
	    if (playerControl == null || playModelProvider == null) return null;
        PlayTrack model = playModelProvider.switchTrack();
        // The new track's index goes to the player's audio-track selection.
        playerControl.setProgress(playModelProvider.getCurrentTrack().getTrackIndex());
        return model;
    }

    @Override
    public RestorePlay getCurrentPlayRestoreData() {
        if (playerControl == null) return null;
        return playerControl.getCurrentPlayRestoreData();
    }

	@Override
	public PlayerEffect getPlayerEffect() {
    	if (playerControl != null) {
		    return playerControl.getPlayerEffect();
	    }
		return null;
	}

    @Override
    public MusicInfo getNextInfo() {
        if (playModelProvider == null) return null;
	    return playModelProvider.getNextInfo();

    }

    @Override
    public void setPitch(float value) {
        if (playerControl != null) playerControl.setPitch(value);
    }

    @Override
    public PlayTrack getCurrentTrack() {
        if (playModelProvider == null) return null;
        return playModelProvider.getCurrentTrack();
    }

    @Override
    public MusicInfo next(PlayModel model) {
        if (playModelProvider == null) return null;
	    return playModelProvider.next(model);
    }

    @Override
    public void stopPlay() {
        if (playerControl != null) {
            playerControl.stopPlay();
        }
    }
    
    @Override
    public PlayAdvise getPlayerState() {
        if (playerControl == null) return null;
        return playerControl.getPlayerState();
    }

    @Override
    public boolean isPlaying() {
        return playerControl != null && playerControl.isPlaying();
    }

    /**
     * Acts only at 100 percent. A URL with a stored etag means a song download finished, and an
     * event carries the file and etag. Otherwise a cache file whose name has no dot and is over 5
     * * 1024 = 5120 bytes is recorded as a cached song, and storage info is refreshed.
     */
    @Override
    public void onCacheAvailable(File cacheFile, String url, int percentsAvailable) {
	    if (percentsAvailable == 100) {
		    String eTag = getDownloadUrl(url);
		    if (!StringUtils.isEmpty(eTag))
		    {
			    EventPoster.postEvent(new EventCacheComplete(cacheFile, eTag));
		    }
		    else if (!cacheFile.getName().contains(".") && cacheFile.length() > 5 * 1024) {
			    CollectionCache.addCachedFile(cacheFile.getName());
			    MusicFileManager.getInstance().updateStorageInfoListData();
		    }
        }
    }

	/**
	 * The order sets priority: song list first, then normal, then loop.
	 */
	public boolean hasAvailableDispatcher() {
		return switchToFirstAvailable(
				SongListPlayQueue.getInstance(),
				NormalPlayQueue.getInstance(),
				LoopPlayQueue.getInstance()
		);
    }

	/**
	 * Stops at the first queue that has songs and returns switchDispatcher's result. It therefore
	 * returns false when that queue is already active, even if later queues have songs.
	 */
	public boolean switchToFirstAvailable(BasePlayQueue... dispatchers) {
    	for (BasePlayQueue dispatcher : dispatchers) {
    		if (dispatcher.hasPlayList()) {
    			return switchDispatcher(dispatcher, true, false);
		    }
	    }
    	return false;
    }

    /**
     * A null argument falls back to the saved snapshot. After the player restores its state, the
     * snapshot's song is requested again by serial number, and the snapshot is dropped.
     */
    @Override
    public void restorePlay(RestorePlay data) {
        if (playerControl == null) return;

        if (data == null) {
            data = restoreData;
        }
        playerControl.restorePlay(data);
        
        if (data != null && !TextUtils.isEmpty(data.getSerialNo())) {
            playSerialNo(data.getSerialNo());
        }
        restoreData = null;
    }
    
    @Override
    public void playNext() {
        if (playerControl == null) return;
        playerControl.playNext();
    }
    
    /**
     * Reports state 2 when already playing and 1 otherwise, the values pause and resume report,
     * before asking the player to prepare.
     */
    @Override
    public boolean prepare() {
        if (playerControl != null) {
            if (isPlaying()) {
	            AppSettings.getInstance().onStateChanged(2);
            } else {
	            AppSettings.getInstance().onStateChanged(1);
            }
        }

        return playerControl != null && playerControl.prepare();
    }
    
    /**
     * A local file plays at once unless online-first is set. Otherwise song data is fetched on an
     * IO thread after calcRequestDelay's delay, and any earlier request is cancelled first so only
     * the latest serial number gets an answer. localPath is kept for the -1 fallback below.
     */
    public void playSerialNo(final String serialNo) {
        long time = System.currentTimeMillis();
        if (firstRequestTime == 0) firstRequestTime = time;
        cancelRequest();
        final String localPath = MusicFileManager.getInstance().getPlayPath(serialNo);
        if(!TextUtils.isEmpty(localPath) && !App.getInstance().isOnlineFirst())
        {
            final CreatePlayInfo info = new CreatePlayInfo(serialNo, localPath, AppSettings.getInstance().isUseProxy(), AppSettings.getInstance().getCacheStrategy());
            createPlay(info);
        }
        else
        {
            requesting = true;
            requestDisposable = AppSettings.getInstance().fetchKaraokeData(serialNo)
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .unsubscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .delay(calcRequestDelay(), TimeUnit.MILLISECONDS)
                    .subscribeWith(new io.reactivex.observers.DisposableObserver<KaraokeData>() {
                        @Override public void onNext(final KaraokeData data) {
                            Logger.e("createPlayWithSerialNo->onNext():"+data);
                            if(null == data)
                            {
                                Logger.e("eventCreatePlayWithSerialNo:未获取到下载地址");
                                return;
                            }
                            // Snapshot of the play id: if it is unchanged when an exception is
                            // caught, no createPlay ran for this response.
                            final String idBefore = playingId;
                            try {
                                final int status = data.getStatus();
                                // For -1, a local copy is played when local play is enabled in the
                                // config. Otherwise an error is posted, the song's state is set to
                                // 1 in the collection cache and the history is reloaded.
                                if (status == -1) {
	                                if (StringUtils.isNotEmpty(localPath) && ConfigInfoUtil.Companion.getInstance().isLocalPlayEnabled()) {
		                                createPlay(new CreatePlayInfo(serialNo, localPath, AppSettings.getInstance().isUseProxy(), AppSettings.getInstance().getCacheStrategy()));
		                                return;
	                                }

	                                KaraokeError error = new KaraokeError();
	                                error.setStatus(status);
	                                org.greenrobot.eventbus.EventBus.getDefault().post(error);

                                    Logger.e("createPlayWithSerialNo:Vip到期");
                                    CollectionCache.updateSongState(serialNo, 1);
                                    PlayHistoryLoader.getInstance().reload();
                                    return;
                                } else if(status == -101) {
	                                TrackManager.getInstance().trackEvent(TrackType.music_check_fail, serialNo, "1", App.getInstance().isOnlineFirst()?"1":"0");

	                                EventMediaStatus status1 = new EventMediaStatus(0);
	                                org.greenrobot.eventbus.EventBus.getDefault().post(status1);
	                                return;
                                } else if (status == 4006) {

                                    KaraokeError error = new KaraokeError();
                                    error.setStatus(status);
                                    org.greenrobot.eventbus.EventBus.getDefault().post(error);
                                    return;
                                }
                                else if (status == 405
                                        || status == 406
                                        || status == 407) {
                                    KaraokeError error = new KaraokeError();
                                    error.setShowMsg(data.getMsg());
                                    error.setStatus(status);
                                    org.greenrobot.eventbus.EventBus.getDefault().post(error);
                                }
                                else if (status == 4000) {
                                    KaraokeError error = new KaraokeError();
                                    error.setStatus(status);
                                    org.greenrobot.eventbus.EventBus.getDefault().post(error);
                                }
                                String downUrl = null;
                                if(!TextUtils.isEmpty(data.getData())){
                                    MusicDownloadInfo downloadInfo = JSON.parseObject(data.getData(),MusicDownloadInfo.class);
                                	//修改歌曲数据
				                    MusicInfo info = PlayerManager.getInstance().getCurrentMusicInfo();
				                    if(null != info) {
					                    info.setMediaIsFavorite(downloadInfo.getMediaIsFavorite());
				                    }
                                    // A URL that comes back empty from identity takes the same
                                    // local fallback as a response without data.
                                    downUrl = AppSettings.getInstance().identity(downloadInfo.getUrl());
                                    if (StringUtils.isNotEmpty(downUrl)) {
                                        Logger.e("createPlayWithSerialNo->downUrl:" + downUrl);
                                        // Stored before createPlay so that the cache listener
                                        // registered in preparePlayUrl can find the etag when the
                                        // download completes.
                                        cacheDownloadUrl(downUrl, downloadInfo.getEtag());
                                        CreatePlayInfo playInfo = new CreatePlayInfo(serialNo,downUrl, AppSettings.getInstance().isUseProxy(), AppSettings.getInstance().getCacheStrategy());
                                        createPlay(playInfo);
                                    }else{
                                        handlePlayFailure(serialNo);
                                    }
                                }else{
                                    handlePlayFailure(serialNo);
                                }

                                if(!TextUtils.isEmpty(data.getPayPopup()))
                                {
                                    DyDialogBean bean = JSON.parseObject(data.getPayPopup(), DyDialogBean.class);
                                    if(null != bean)
                                    {
                                        // showTime is multiplied by 1000L so the product is
                                        // computed as a long; a showTime of 5 gives 5000.
                                        EventPoster.postEvent(new EventWebDialog(bean.getPriority(),true,bean.getShowTime() * 1000L, "payPopup",bean.getContent()));
                                    }
                                }

                            } catch (Exception ignored) {
                                Logger.e("createPlayWithSerialNo->onNext() exception:" + ignored);
                                // Nothing was started for this response: fall back to the local library.
                                if (TextUtils.equals(idBefore, playingId)) {
                                    handlePlayFailure(serialNo);
                                }
                            }
                        }
                        
                        // Any failure fetching song data, including network errors, goes to the
                        // local-library fallback.
                        @Override public void onError(Throwable t) {
                            requesting = false;
                            Logger.e("createPlayWithSerialNo:获取地址异常:"+t);
                            //获取歌曲地址异常的时候判断本地歌库是否有数据
                            handlePlayFailure(serialNo);
                        }
                        
                        @Override public void onComplete() {
                            Logger.e("createPlayWithSerialNo:onComplete()");
                            requesting = false;
                        }

                        @Override
                        protected void onStart() {
                            super.onStart();
                            Logger.e("createPlayWithSerialNo:onStart()");
                            try {
                                if (null != playingInfo && playingInfo.type == PlayDispatcherType.NORMAL) {
                                    if (!TextUtils.isEmpty(playingInfo.musicInfo.getSerialNo())) {
                                        playingInfo.musicInfo.playTimesAdd();
                                        playingInfo.musicInfo.update();
                                        CollectionCache.recordPlay(playingInfo.musicInfo.getSerialNo());
                                        playingInfo = null;
                                    }
                                }
                            }catch (Exception e)
                            {

                            }
                        }
                    });
        }
    }
    
    @Override
    public void seekTo(int position) {
        if (playerControl == null) return;
        playerControl.seekTo(position);
    }
    
    @Override
    public void resume() {
        if (playerControl == null) return;
        playerControl.resume();
	    AppSettings.getInstance().onStateChanged(1);
    }
    
    
}
