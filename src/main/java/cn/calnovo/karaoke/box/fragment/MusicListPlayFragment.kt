/*
 * Shows a song list in a grid, fetches further pages as the user nears the end, and plays the list
 * through the shared SongListPlayQueue and PlayerManager. MusicListPresenter reports back through
 * onDataLoaded and the onRequest callbacks. The first non-empty page creates the adapter, and
 * later pages are appended and handed to the queue as one growing list. The first VIP click saves
 * the player's prior state in restorePlay before list playback takes over; resetPlayState brings
 * that state back when the fragment is destroyed, or drops it when another dispatcher has replaced
 * the list. Ambience mode comes from the AMBIENCE_MODE argument: it hides the prompt and button,
 * auto-plays item 0 for VIP users, and closes through a delayed task that posts
 * EventAmbienceClosed.
 */
package cn.calnovo.karaoke.box.fragment

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.AbsoluteSizeSpan
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.ImageView
import com.orhanobut.logger.Logger
import cn.calnovo.karaoke.box.activity.MainActivity
import cn.calnovo.karaoke.box.adapter.ListPlayAdapter
import cn.calnovo.karaoke.box.base.AppSettings
import cn.calnovo.karaoke.box.storage.PreferenceStore
import cn.calnovo.karaoke.box.databinding.FragmentMusicListPlayLayoutBinding
import cn.calnovo.karaoke.box.dialog.ToastHelper
import cn.calnovo.karaoke.box.fragment.base.BaseFragment
import cn.calnovo.karaoke.box.model.event.EventAmbienceClose
import cn.calnovo.karaoke.box.model.event.EventAmbienceClosed
import cn.calnovo.karaoke.box.model.event.EventOrderSong
import cn.calnovo.karaoke.box.model.event.EventSongChange
import cn.calnovo.karaoke.box.model.net.OttPicBean
import cn.calnovo.karaoke.box.model.response.MusicListInfoBean
import cn.calnovo.karaoke.box.open.R
import cn.calnovo.karaoke.box.player.advise.PlayDispatcherType
import cn.calnovo.karaoke.box.player.advise.RestorePlay
import cn.calnovo.karaoke.box.player.core.SongListPlayQueue
import cn.calnovo.karaoke.box.player.core.PlayerManager
import cn.calnovo.karaoke.box.mvp.musiclist.MusicListPresenter
import cn.calnovo.karaoke.box.mvp.musiclist.MusicListView
import cn.calnovo.karaoke.box.utils.AmbienceManager
import cn.calnovo.karaoke.box.utils.UserInfoManager
import cn.calnovo.karaoke.box.view.filllayer.LayerType
import com.bumptech.glide.Glide
import com.calnovo.sdk.util.NetworkUtil
import com.calnovo.ui.dialog.UniversalDialog
import me.jessyan.autosize.utils.AutoSizeUtils
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.Locale

/**
 * 歌单播放页面，滚动到列表末尾附近时加载下一页
 */
class MusicListPlayFragment :
    BaseFragment<FragmentMusicListPlayLayoutBinding>(),
    MusicListView,
    AdapterView.OnItemClickListener,
    AdapterView.OnItemSelectedListener {

    companion object {}

    /**
     * Filled by readArguments in onCreate; the three message values go unchanged into every
     * presenter request, and title is the base of the header text.
     */
    private var title: String? = null
    private var messageNs: String? = null
    private var messageType: String? = null
    private var messageId: String? = null

    /** 是否为氛围模式 */
    private var ambienceMode: Boolean = false

    /**
     * Set by onCountChanged; only ambience-mode paging in onScroll reads it, to stop requesting
     * once the loaded count reaches it.
     */
    private var totalCount: Int = 0

    /**
     * Created in onCreate, attached in setupListeners before the first request, detached in
     * onDestroy.
     */
    private var presenter: MusicListPresenter<MusicListView>? = null
    /**
     * Stays null until the first non-empty page arrives; onDataLoaded uses null to tell the first
     * page from later ones, and showAmbienceEmptyExit acts only while it is null.
     */
    private var adapter: ListPlayAdapter? = null
    /**
     * Highest page requested in normal mode; onScroll only loads pages above it, and
     * onRequestFailed recomputes it so a failed page can be asked for again.
     */
    private var currentPage: Int = 1
    /**
     * Set by loadPage and cleared by onDataLoaded and onRequestFailed, so only one page request is
     * outstanding at a time.
     */
    private var isLoading: Boolean = false
    /**
     * Makes startSongListPlayback run once per ambience session; exitAmbience and
     * showAmbienceEmptyExit clear it.
     */
    private var isListLoaded: Boolean = false

    /** 是否已进入歌曲列表播放状态 */
    private var isPlayStarted: Boolean = false

    /** 进入歌单播放前保存的播放状态，用于退出时恢复 */
    private var restorePlay: RestorePlay? = null

    /**
     * Normal mode asks calcItemCount(3) = 6 * 3 = 18 items per page, ambience mode asks
     * ambiencePageSize = 18, so both modes currently request 18 per page.
     */
    private val columnCount = 3
    private val ambiencePageSize = 18
    private val pageSize = 6

    /**
     * focusedPosition is the row last highlighted and is what singBtn orders; playingPosition is
     * the row marked as playing, -1 when none, and is saved to preferences in onDestroy.
     */
    private var focusedPosition: Int = -1
    private var playingPosition: Int = -1

    /**
     * selectedView is the row currently drawn with the selected background; playButton is the
     * playing row's icon, set to pause, and reset to play when the playing row changes.
     */
    private var selectedView: View? = null
    private var playButton: ImageView? = null

    /**
     * Items in one page for a grid of the given columns, e.g. pageSize 6 times 3 columns gives 18.
     */
    fun calcItemCount(columnCount: Int): Int = pageSize * columnCount

    override fun getContentView(): View = viewBinding.listV
    override fun isEventBusEnabled(): Boolean = true

    /**
     * With items and a selected position below the count, keys go to the base class unchanged.
     * Otherwise a D-pad press resets the list's current selection to 0, selects row 0 when any
     * exist, and reports the key consumed only when the list has items; on an empty list it
     * returns false without calling the base class.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) {
            val count = viewBinding.listV.adapter?.count ?: 0
            if (count != 0 && viewBinding.listV.selectedItemPosition < count) {
                return super.dispatchKeyEvent(event)
            } else {
                when (event.keyCode) {
                    KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_RIGHT,
                    KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_DOWN -> {
                        viewBinding.listV.setCurrentSelectItemPosition(0)
                        if (count > 0) viewBinding.listV.setSelection(0)
                        return count > 0
                    }
                }
            }
        }
        // Key-up events and non-directional keys always reach the base class.
        return super.dispatchKeyEvent(event)
    }

    /**
     * Visibility is written only when it differs from the current value; showGridView follows the
     * same rule.
     */
    fun hideGridView() {
        if (viewBinding.listV.visibility != View.INVISIBLE)
            viewBinding.listV.visibility = View.INVISIBLE
    }

    fun hideEmptyLayer() {
        viewBinding.fillLayer.hide()
    }

    fun showGridView() {
        if (viewBinding.listV.visibility != View.VISIBLE)
            viewBinding.listV.visibility = View.VISIBLE
    }

    /** 无数据时按网络状态显示空页面 */
    fun showEmptyLayer() {
        // The notice depends on connectivity at display time: the no-data text when connected, the
        // network-lost text otherwise.
        if (NetworkUtil.isConnected(context)) {
            viewBinding.fillLayer.showLayerWithNotice(LayerType.NO_DATA, getString(R.string.empty_nomusic))
        } else {
            viewBinding.fillLayer.showLayerWithNotice(LayerType.NO_NET, getString(R.string.network_lose))
        }
    }

    /**
     * Listeners and the first page request are set up here, after onCreate has read the arguments
     * and created the presenter.
     */
    override fun onLazyInitView(savedInstanceState: Bundle?) {
        super.onLazyInitView(savedInstanceState)
        setupListeners()
    }

    /**
     * A null bean changes nothing; the background loads only for a non-empty URL, and the title is
     * hidden when hideName is set.
     */
    override fun onPicInfo(bean: OttPicBean?) {
        bean?.let {
            if (!TextUtils.isEmpty(it.background)) Glide.with(this).load(it.background).into(viewBinding.background)
            viewBinding.title.visibility = if (it.hideName) View.GONE else View.VISIBLE
        }
    }

    override fun inflateBinding(
        inflater: LayoutInflater,
        container: ViewGroup?
    ): FragmentMusicListPlayLayoutBinding {
        return FragmentMusicListPlayLayoutBinding.inflate(inflater, container, false)
    }

    /**
     * On every return to the page, a non-VIP user in ambience mode is dropped out of it, and list
     * playback that another dispatcher has replaced is torn down.
     */
    override fun onPageVisible() {
        super.onPageVisible()
        // 氛围模式未开通VIP 退出氛围模式
        if (ambienceMode && !UserInfoManager.getInstance().isVip) {
            exitAmbience()
        }
        stopIfNotSongList()
    }

    /**
     * Back is always consumed here and the dialog decides. Confirm runs toggleAmbienceState in
     * ambience mode, otherwise resets the ambience timer and shows the activity controls; cancel
     * has no listener.
     */
    override fun onBackPressed(): Boolean {
        val msg = if (ambienceMode) "确定退出氛围模式吗？" else "确定退出歌单吗？"
        UniversalDialog.Builder(childFragmentManager)
            .setTitleRes(R.string.notitce)
            .setContentText(msg)
            .setAnimStyle(0)
            .addButton(UniversalDialog.ButtonConfig().setTextRes(R.string.cancle))
            .addButton(
                UniversalDialog.ButtonConfig().setTextRes(R.string.ensure)
                    .setListener(object : UniversalDialog.ButtonClickListener {
                        override fun onClick(dialog: UniversalDialog, v: View) {
                            if (ambienceMode) {
                                toggleAmbienceState()
                            } else {
                                AmbienceManager.resetTimer()
                                showActivityControls()
                            }
                        }
                    })
            )
            .build()
            .showDialog()
        return true
    }

    /**
     * Appends the total to the title, e.g. 42 gives "(42)"; zero or less shows no count.
     */
    override fun onCountChanged(total: Int) {
        totalCount = total
        setTotalCountText(total.toLong())
    }

    // ── 事件处理 ──

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun eventSongChanged(event: EventSongChange) {
        // Keeps the playing mark in step with the player. It stops early if nothing is playing or
        // the marked row already holds the current serial number. Otherwise it looks the song up
        // and selects its row with scroll=true, which marks it as playing without restarting
        // playback; a song outside the loaded pages is ignored.
        val info = PlayerManager.getInstance().currentMusicInfo ?: return
        if (playingPosition >= 0 && (adapter?.getItem(playingPosition) as? MusicListInfoBean.MusicInfo)?.serialNo == info.serialNo) return
        val index = findPositionBySerial(info.serialNo)
        if (index != null && index != playingPosition) selectPosition(index, true)
    }

    /**
     * A null or empty page only ends loading, and on the very first page in ambience mode triggers
     * the empty-list exit. The first non-empty page creates the adapter. Later pages are appended
     * and refreshed, and the first visible row is kept.
     */
    override fun onDataLoaded(list: List<MusicListInfoBean.MusicInfo>?) {
        val firstPage = adapter == null
        if (list.isNullOrEmpty()) {
            if (firstPage) showAmbienceEmptyExit()
            isLoading = false
            return
        }

        if (firstPage) {
            adapter = ListPlayAdapter(context, list)
            viewBinding.listV.adapter = adapter
            // Only normal mode restores the saved row; ambience mode starts from item 0 in
            // startSongListPlayback instead.
            if (!ambienceMode) restoreSavedPosition()
        } else {
            val saved = viewBinding.listV.firstVisiblePosition
            adapter?.data?.addAll(list)
            adapter?.notifyDataSetChanged()
            // The queue receives the whole accumulated list, so next-track playback can reach
            // songs from newly loaded pages.
            SongListPlayQueue.getInstance().updatePlayList(adapter?.data)
            if (saved >= 0) viewBinding.listV.setSelection(saved)
        }

        isLoading = false

        // 显示提示和按钮
        if (firstPage) {
            viewBinding.notice.visibility = View.VISIBLE
            viewBinding.singBtn.visibility = View.VISIBLE
        }

        // 氛围模式：隐藏提示和按钮，VIP首次加载后开始播放
        if (ambienceMode) {
            // Ambience mode hides the notice and button just shown, so they stay visible only in
            // normal mode.
            viewBinding.notice.visibility = View.GONE
            viewBinding.singBtn.visibility = View.GONE
            // isListLoaded keeps later pages from restarting playback; a non-VIP user loads the
            // list but nothing plays.
            if (!isListLoaded) {
                if (UserInfoManager.getInstance().isVip) {
                    startSongListPlayback()
                }
            }
        }
    }

    override fun onRequestPrepared(first: Boolean) {
        // Only the first request resets the selection to 0 and shows the progress dialog; every
        // request hides the empty layer.
        if (first) {
            viewBinding.listV.setCurrentSelectItemPosition(0)
            showProgressDialog()
        }
        hideEmptyLayer()
    }

    override fun onRequestFailed(err: Int, errMsg: String?) {
        isLoading = false
        // Rebuilds the page counter from the rows already shown, with 18 per page: 36 rows gives
        // 2, 20 rows gives 2, 0 rows gives 1. After a failed page 3 with 36 rows, currentPage
        // becomes 2, so the next scroll computes page 3 again and retries it.
        val page = when {
            viewBinding.listV.count % calcItemCount(columnCount) > 0 -> 1 + viewBinding.listV.count / calcItemCount(columnCount)
            viewBinding.listV.count / calcItemCount(columnCount) != 0 -> viewBinding.listV.count / calcItemCount(columnCount)
            else -> 1
        }
        currentPage = page
        updateEmptyState()
        if (!NetworkUtil.isConnected(context)) {
            ToastHelper.getInstance().showBottomText(context, getString(R.string.nonetwork_connect))
        }
    }

    /**
     * Success and failure both end in updateEmptyState, which dismisses the progress dialog and
     * chooses between grid and empty layer.
     */
    override fun onRequestSuccess() { updateEmptyState() }

    // ── AdapterView.OnItemClickListener ──

    override fun onItemClick(
        parent: AdapterView<*>?,
        item: View?,
        position: Int,
        id: Long
    ) {
        // 未开通VIP：氛围模式下退出氛围，否则显示付费页面或登录
        if (!UserInfoManager.getInstance().isVip) {
            if (ambienceMode) {
                exitAmbience()
            } else {
                if (UserInfoManager.getInstance().isLoggedIn) {
                    (baseActivity as? MainActivity)?.openPage(PaymentFragment::class.java)
                } else {
                    AppSettings.getInstance().applyActivityState(baseActivity, true, true)
                }
            }
            return
        }

        // Clears stale state first if another dispatcher replaced list playback, so the first-play
        // setup below runs again.
        stopIfNotSongList()
        // On the first play of a session the adapter data goes to the queue, and the player's
        // current restore data is captured before the playAt and replayCurrentModel calls below
        // switch it to the list.
        if (!isPlayStarted) {
            isPlayStarted = true
            SongListPlayQueue.getInstance().setSongList(adapter?.data)
            saveOrRestorePlayback(saving = true)
            (baseActivity as? MainActivity)?.saveBackground()
            viewBinding.background.visibility = View.GONE
            viewBinding.notice.visibility = View.GONE
        }

        // Clicking the song the queue already points at calls prepare; any other row moves the
        // queue to that index and replays. With startPlay true, updatePlayingItem then marks the
        // new row or, for the row already marked, clears the mark.
        val clickedInfo = adapter?.data?.get(position)
        val currentInfo = SongListPlayQueue.getInstance().currentMusicInfo
        if (clickedInfo?.serialNo == currentInfo?.serialNo) {
            PlayerManager.getInstance().prepare()
        } else {
            SongListPlayQueue.getInstance().playAt(position)
            PlayerManager.getInstance().replayCurrentModel()
        }
        updatePlayingItem(item, position, true)
    }

    // ── AdapterView.OnItemSelectedListener ──

    override fun onItemSelected(
        parent: AdapterView<*>?,
        view: View?,
        position: Int,
        id: Long
    ) {
        Log.d("musicListPlay", "onItemSelected: $position")
        // A selection change only moves the highlight; the playing mark is untouched.
        view?.let { setFocusedItem(it, position) }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}

    // ── 私有方法 ──

    /**
     * 保存或恢复播放状态
     * @param saving true=保存当前状态，false=恢复之前保存的状态
     */
    private fun saveOrRestorePlayback(saving: Boolean) {
        // Saving only captures the player's restore data. Restoring does nothing without a
        // snapshot; with one it clears the list queue, replays and then applies the snapshot.
        if (saving) {
            restorePlay = PlayerManager.getInstance().currentPlayRestoreData
            PlayerManager.getInstance().hasAvailableDispatcher()
        } else {
            if (restorePlay != null) {
                SongListPlayQueue.getInstance().clear()
                PlayerManager.getInstance().hasAvailableDispatcher()
                PlayerManager.getInstance().replayCurrentModel()
                PlayerManager.getInstance().restorePlay(restorePlay!!)
            }
        }
    }

    /** 首次加载后开始歌单播放 */
    private fun startSongListPlayback() {
        // Runs at most once until isListLoaded is cleared, and only with data. It repeats the
        // first-play setup of onItemClick when needed, then always starts at item 0; no view is
        // passed, so no button icon changes and playButton is left as it was.
        val data = adapter?.data
        if (isListLoaded || data.isNullOrEmpty()) return
        isListLoaded = true

        if (!isPlayStarted) {
            isPlayStarted = true
            SongListPlayQueue.getInstance().setSongList(data)
            saveOrRestorePlayback(saving = true)
            (baseActivity as? MainActivity)?.saveBackground()
            viewBinding.background.visibility = View.GONE
            viewBinding.notice.visibility = View.GONE
        }
        SongListPlayQueue.getInstance().playAt(0)
        PlayerManager.getInstance().replayCurrentModel()
        playingPosition = 0
        adapter?.setPlayingPosition(0)
    }

    /** 非VIP 退出氛围模式 */
    private fun exitAmbience() {
        // Drops the snapshot instead of restoring it and resets the session flags, so ambience
        // could start over. It resumes ambience playback, clears the list queue and restores the
        // activity background. Controls are shown only while the fragment is still added and not
        // being removed.
        restorePlay = null
        isListLoaded = false
        isPlayStarted = false
        AmbienceManager.playAmbience()
        SongListPlayQueue.getInstance().clear()
        PlayerManager.getInstance().hasAvailableDispatcher()
        (baseActivity as? MainActivity)?.restoreBackground()

        if (isAdded && !isRemoving) {
            showActivityControls()
        }
    }

    /** 氛围模式下歌单为空时提示并退出 */
    private fun showAmbienceEmptyExit() {
        // Acts only in ambience mode while no adapter exists, that is when the very first page
        // came back empty: it resets the flags, shows a toast if a context is available and
        // resumes ambience playback.
        if (ambienceMode && adapter == null) {
            restorePlay = null
            isListLoaded = false
            isPlayStarted = false
            context?.let {
                ToastHelper.getInstance().showBottomText(it, R.string.ambience_playlist_empty_exit)
            }
            AmbienceManager.playAmbience()
        }
    }

    /** 确认退出氛围模式 */
    private fun toggleAmbienceState() {
        // The snapshot is discarded either way. When ambience is active the play is recorded and
        // the controls stay hidden; otherwise timer and list queue are reset, and the controls are
        // shown after the replay.
        restorePlay = null
        val wasActive = AmbienceManager.isAmbienceActive()
        if (wasActive) {
            AmbienceManager.recordPlay()
        } else {
            stopAmbiencePlayback()
        }
        PlayerManager.getInstance().replayCurrentModel()
        if (!wasActive) showActivityControls()
    }

    /** 重置氛围并清空歌单播放 */
    private fun stopAmbiencePlayback() {
        AmbienceManager.resetTimer()
        SongListPlayQueue.getInstance().clear()
        PlayerManager.getInstance().hasAvailableDispatcher()
    }

    /** 收到EventAmbienceClose后延迟退出歌单 */
    private var isAmbienceClosePending: Boolean = false
    /**
     * Main-looper handler, so the delayed close runs on the UI thread; one shared Runnable lets
     * removeCallbacks cancel a queued close.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val ambienceCloseTask = Runnable { finishAmbienceClose() }

    /**
     * Sticky, so a close posted before this fragment registered is still delivered. Outside
     * ambience mode it is ignored and stays sticky; in ambience mode it is removed so it is
     * handled once, the snapshot is dropped and the close is scheduled.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN_ORDERED)
    fun onAmbienceClose(event: EventAmbienceClose) {
        if (!ambienceMode) return
        restorePlay = null
        EventBus.getDefault().removeStickyEvent(event)
        AmbienceManager.resetTimer()
        scheduleAmbienceClose()
    }

    private fun scheduleAmbienceClose() {
        // Several close events within 200 ms collapse into one, because any queued task is removed
        // before posting again.
        isAmbienceClosePending = true
        handler.removeCallbacks(ambienceCloseTask)
        handler.postDelayed(ambienceCloseTask, 200L)
    }

    private fun finishAmbienceClose() {
        // The pending flag makes each scheduled close finish at most once, whether the handler or
        // onDestroyView gets there first. EventAmbienceClosed is posted even when the fragment is
        // no longer added.
        if (!isAmbienceClosePending) return
        isAmbienceClosePending = false

        if (isAdded && !isRemoving) {
            showActivityControls()
        }
        EventBus.getDefault().post(EventAmbienceClosed())
    }

    /** 读取传入参数 */
    private fun readArguments() {
        // Each string is read only when its key exists, so a missing key leaves the field null;
        // AMBIENCE_MODE defaults to false.
        arguments?.let {
            if (it.containsKey("TITLE")) {
                title = it.getString("TITLE")
            }
            if (it.containsKey("MESSAGE_NS")) {
                messageNs = it.getString("MESSAGE_NS")
            }
            if (it.containsKey("MESSAGE_TYPE")) {
                messageType = it.getString("MESSAGE_TYPE")
            }
            if (it.containsKey("MESSAGE_ID")) {
                messageId = it.getString("MESSAGE_ID")
            }
            ambienceMode = it.getBoolean("AMBIENCE_MODE", false)
        }
        Logger.i("title=%s,ns=%s,type=%s,id=%s", title, messageNs, messageType, messageId)
    }

    /** 初始化各项监听器并触发数据请求 */
    private fun setupListeners() {
        viewBinding.listV.onItemClickListener = this
        viewBinding.listV.onItemSelectedListener = this
        viewBinding.listV.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView?, scrollState: Int) {}

            override fun onScroll(
                view: AbsListView,
                firstVisibleItem: Int,
                visibleItemCount: Int,
                totalItemCount: Int
            ) {
                if (isLoading) return
                val loadedCount = adapter?.data?.size ?: 0
                if (loadedCount == 0) return

                // Waits until the end of the visible range is within 5 of the loaded count, e.g.
                // with 18 loaded, loading starts once firstVisibleItem + visibleItemCount reaches
                // 13.
                if (firstVisibleItem + visibleItemCount < loadedCount - 5) return

                val nextPage: Int
                if (ambienceMode) {
                    // Ambience mode pages by the loaded count and stops at the reported total: 18
                    // loaded of 40 gives page 2.
                    if (totalCount <= loadedCount) return
                    nextPage = loadedCount / ambiencePageSize + 1
                } else {
                    // Normal mode stops on the presenter's last-page flag and never asks again for
                    // a page at or below currentPage; e.g. 20 loaded gives 20 / 18 + 1 = 2.
                    // currentPage is raised before the request.
                    nextPage = loadedCount / calcItemCount(this@MusicListPlayFragment.columnCount) + 1
                    val bean = presenter?.musicListInfo
                    if (bean == null || bean.isLastPage || nextPage <= currentPage) return
                    currentPage = nextPage
                }
                loadPage(nextPage)
            }
        })

        // Only the highlighted row's background follows the grid's focus.
        viewBinding.listV.setOnFocusChangeListener { _, hasFocus ->
            selectedView?.apply {
                setBackgroundResource(
                    if (hasFocus) R.drawable.play_list_bg_sel else R.drawable.play_list_bg_normal
                )
            }
        }

        presenter?.attachView(this)

        // The initial request is page 1 flagged as first; later pages go through loadPage with the
        // flag false.
        val itemCount = if (ambienceMode) ambiencePageSize else calcItemCount(columnCount)
        presenter?.loadMusicList(true, messageNs, messageType, messageId, 1, itemCount)

        // Orders a song to the top through EventOrderSong: the focused row if valid, else the
        // grid's selected row, else row 0. An empty list shows a toast instead. The event also
        // carries whether the player is on the song-list dispatcher.
        viewBinding.singBtn.setOnClickListener {
            val data = adapter?.data
            if (data.isNullOrEmpty()) {
                ToastHelper.getInstance().showBottomText(context, R.string.page_empty_order_song)
                return@setOnClickListener
            }
            val position = when {
                focusedPosition in 0 until data.size -> focusedPosition
                viewBinding.listV.selectedItemPosition in data.indices -> viewBinding.listV.selectedItemPosition
                else -> 0
            }
            val item = data.getOrNull(position) ?: return@setOnClickListener
            val isSongListMode = PlayerManager.getInstance().dispatcherType == PlayDispatcherType.SongList
            EventBus.getDefault().post(EventOrderSong(EventOrderSong.OrderType.TOP_PLAY, item, isSongListMode))
        }
    }

    /** 加载指定页数据 */
    private fun loadPage(page: Int) {
        // The flag is set before the request; onDataLoaded and onRequestFailed clear it.
        if (isLoading) return
        isLoading = true

        val itemCount = if (ambienceMode) ambiencePageSize else calcItemCount(this@MusicListPlayFragment.columnCount)
        presenter?.loadMusicList(false, messageNs, messageType, messageId, page, itemCount)
    }

    /** 根据数据状态更新界面 */
    private fun updateEmptyState() {
        dismissProgressDialog()
        // No adapter and an adapter with no data both count as empty, so a failed first request
        // shows the empty layer.
        if (adapter?.data.isNullOrEmpty()) {
            hideGridView()
            showEmptyLayer()
        } else {
            hideEmptyLayer()
            showGridView()
        }
    }

    /** 停止播放并恢复UI状态 */
    private fun resetPlayState() {
        // If the player is still on the song-list dispatcher, the snapshot is restored. Otherwise,
        // when list playback started or a snapshot exists, the queue is cleared and the snapshot
        // dropped, leaving the other playback running. The background, play icon and notice are
        // restored in every case.
        val hadPlayback = isPlayStarted || restorePlay != null
        val ambienceWasPlaying = PlayerManager.getInstance().dispatcherType == PlayDispatcherType.SongList
        isPlayStarted = false

        if (ambienceWasPlaying) {
            saveOrRestorePlayback(saving = false)
        } else if (hadPlayback) {
            SongListPlayQueue.getInstance().clear()
            restorePlay = null
        }
        (baseActivity as? MainActivity)?.restoreBackground()
        playButton?.setImageResource(R.drawable.play_list_play)
        viewBinding?.background?.visibility = View.VISIBLE
        viewBinding?.notice?.visibility = View.VISIBLE
    }

    /** 恢复上次保存的列表选中位置 */
    private fun restoreSavedPosition() {
        // The saved value is the playingPosition written in onDestroy, so -1 or an index past the
        // loaded first page is ignored. A selection at or past the item count is pulled back to 0.
        viewBinding.listV.requestFocus()
        val count = adapter?.count ?: 0
        PreferenceStore.getInstance().getString("play_list_click_position", null)?.let {
            val savedIndex = Integer.parseInt(it)
            if (savedIndex in 0 until (adapter?.data?.size ?: 0)) selectPosition(savedIndex, false)
        }
        if (count > 0 && viewBinding.listV.selectedItemPosition >= count) {
            viewBinding.listV.setSelection(0)
        }
    }

    private fun stopIfNotSongList() {
        // Acts only when this fragment started list playback and the player's dispatcher is no
        // longer SongList; it then resets, clears the playing mark and forgets the play button.
        if (!isPlayStarted) return
        if (PlayerManager.getInstance().dispatcherType == PlayDispatcherType.SongList) return
        // 歌单播放已被其它播放替换
        resetPlayState()
        playingPosition = -1
        adapter?.setPlayingPosition(-1)
        playButton = null
    }

    private fun findPositionBySerial(serialNo: String?): Int? {
        // 快速路径：检查当前正在播放和下一首
        val next = playingPosition + 1
        val size = adapter?.data?.size
        if (size != null) {
            if (playingPosition in 0 until size && (adapter?.getItem(playingPosition) as? MusicListInfoBean.MusicInfo)?.serialNo == serialNo) return playingPosition
            if (next < size && (adapter?.getItem(next) as? MusicListInfoBean.MusicInfo)?.serialNo == serialNo) return next
        }
        // 降级：遍历所有数据
        return adapter?.data?.indexOfFirst { it.serialNo == serialNo }?.takeIf { it >= 0 }
    }

    private fun selectPosition(position: Int, scroll: Boolean) {
        // The row view is looked up in a posted task, after the list has applied the new
        // selection; if the row is not among the visible children, nothing is highlighted or
        // marked.
        viewBinding.listV.setSelection(position)
        viewBinding.listV.post {
            getChildViewAt(position)?.let { child ->
                setFocusedItem(child, position)
                if (scroll) updatePlayingItem(child, position, false)
            }
        }
    }

    private fun getChildViewAt(position: Int): View? {
        // Maps an adapter position to a child index, e.g. position 20 with first visible 18 is
        // child 2; off-screen positions give null.
        val visible = position - viewBinding.listV.firstVisiblePosition
        val childCount = viewBinding.listV.childCount
        return if (visible in 0 until childCount) viewBinding.listV.getChildAt(visible) else null
    }

    private fun setFocusedItem(view: View?, position: Int) {
        // The previous row is reset before the new one is drawn selected, so only one row keeps
        // the selected background.
        selectedView?.setBackgroundResource(R.drawable.play_list_bg_normal)
        view?.setBackgroundResource(R.drawable.play_list_bg_sel)
        focusedPosition = position
        selectedView = view
    }

    private fun updatePlayingItem(view: View?, position: Int, startPlay: Boolean) {
        // 点击正在播放的项：恢复播放图标并清除播放位置
        if (startPlay && position == playingPosition) {
            playButton?.setImageResource(R.drawable.play_list_play)
            playingPosition = -1
            adapter?.setPlayingPosition(-1)
            return
        }

        // 重置之前播放的按钮
        if (playingPosition >= 0) {
            // The old row's button is reset only if that row is still visible; the stored
            // playButton is reset as well below.
            val visibleIndex = playingPosition - viewBinding.listV.firstVisiblePosition
            val childCount = viewBinding.listV.childCount
            if (visibleIndex >= 0 && visibleIndex < childCount) {
                val oldView = viewBinding.listV.getChildAt(visibleIndex)
                if (oldView != null) {
                    val oldButton = oldView.findViewById<ImageView>(R.id.btn)
                    oldButton?.setImageResource(R.drawable.play_list_play)
                }
            }
        }

        // 设置新Item为播放状态
        playingPosition = position
        playButton?.setImageResource(R.drawable.play_list_play)
        val button = view?.findViewById<ImageView>(R.id.btn)
        button?.setImageResource(R.drawable.play_list_pause)
        playButton = button
        adapter?.setPlayingPosition(position)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Presenter and arguments are ready before setupListeners attaches and requests with them.
        presenter = MusicListPresenter()
        readArguments()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        return viewBinding.root
    }

    override fun onDestroy() {
        presenter?.detachView()
        // Playback is reset and playingPosition is saved for restoreSavedPosition, which ignores
        // -1.
        resetPlayState()
        PreferenceStore.getInstance().putString(
            "play_list_click_position",
            playingPosition.toString(),
        )
        super.onDestroy()
    }

    override fun onDestroyView() {
        // A queued close is removed from the handler but finished at once, so EventAmbienceClosed
        // is still posted and the delayed task can't run later.
        handler.removeCallbacks(ambienceCloseTask)
        finishAmbienceClose()
        super.onDestroyView()
    }

    /** 设置总数显示 */
    private fun setTotalCountText(count: Long) {
        val countText = if (count > 0) {
            String.format(Locale.getDefault(), "(%d)", count)
        } else {
            ""
        }
        setTitleText(countText)
    }

    private fun setTitleText(count: CharSequence) {
        // The base is the argument title or, failing that, the current title text. Once a count
        // has been appended to the view text it ends with ")", so a later count is not added
        // again; an empty base shows only the count.
        val baseTitle = if (!title.isNullOrEmpty()) {
            title.toString()
        } else {
            viewBinding.title.text.toString()
        }
        if (TextUtils.isEmpty(baseTitle)) {
            viewBinding.title.text = buildTitleSpan("", count.toString())
        } else if (!baseTitle.endsWith(")")) {
            viewBinding.title.text = buildTitleSpan(baseTitle, count.toString())
        }
    }

    private fun buildTitleSpan(first: String, second: String): Spanned {
        // Only the count part gets the smaller size, 26 converted by AutoSizeUtils.mm2px; the
        // title keeps the view's text size, and an empty count leaves a zero-length span.
        val smallSize = AutoSizeUtils.mm2px(requireContext(), 26f)
        val spannable = SpannableString(first + second)
        spannable.setSpan(
            AbsoluteSizeSpan(smallSize),
            first.length,
            first.length + second.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
        )
        return spannable
    }


}
