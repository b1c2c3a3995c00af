/*
 * Shows a singer's songs through MusicsFragment and adds an in-page search over them. The search
 * appears only when the fragment has a message id and the search panel is not hidden in settings.
 * Typed text is debounced and passed to onKeywordChanged, which switches the fragment into
 * searching mode and asks a SearchPresenter for page 1. The presenter answers through the
 * SearchView callbacks onCountChanged and onSongsLoaded. While searching, onScroll pages through
 * results with its own page counter and the stored searchMode; clearing the text leaves searching
 * mode and reloads the normal list.
 */
package cn.calnovo.karaoke.box.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import androidx.annotation.Nullable;

import cn.calnovo.karaoke.box.api.SearchType;
import cn.calnovo.karaoke.box.base.AppSettings;
import cn.calnovo.karaoke.box.model.response.MusicListInfoBean;
import cn.calnovo.karaoke.box.open.R;
import cn.calnovo.karaoke.box.searchinput.presenter.SearchPresenter;
import cn.calnovo.karaoke.box.searchinput.presenter.SearchView;

import com.calnovo.sdk.util.StringUtils;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * 歌星歌曲
 * 可搜索
 */
public class SingerMusicFragment extends MusicsFragment implements SearchView {

    private String keyword;
    private String voiceKeyword;
    /**
     * Last search page requested; reset to 1 for each new keyword and raised only by
     * onListScrolled.
     */
    private int page = 1;//第一页
    /**
     * Created only in initSearchPanel, so it stays null when the search panel is not shown.
     */
    private SearchPresenter<SearchView> presenter;
    /**
     * Remembered by loadMusics so later pages are fetched in the same mode as page 1.
     */
    private MusicSearchFragment.SearchMode searchMode; //歌曲列表的几种状态
    /**
     * True from the first non-empty keyword until the text is cleared; it decides whether
     * scrolling uses the search paging or the inherited one.
     */
    private boolean searching = false;

    @Override
    public void onLazyInitView(@Nullable Bundle savedInstanceState) {
        super.onLazyInitView(savedInstanceState);
        if(isSearchable() && !AppSettings.getInstance().isSearchPanelHidden()){
            getViewBinding().searchPanel.setVisibility(View.VISIBLE);
            initSearchPanel();
            initFocusLinks();
        }

    }

    /**
     * The in-page search looks within one singer's songs, so it needs the singer's id.
     */
    protected boolean isSearchable() {
        return !TextUtils.isEmpty(getMessageId());
    }

    /**
     * 建立焦点连接
     */
    private void initFocusLinks() {
        // Left from the grid goes to the search panel, and focus entering the panel or the page
        // sidebar is routed to the grid.
        getViewBinding().gridMusics.setNextFocusLeftId(getViewBinding().searchPanel.getId());
        getViewBinding().searchPanel.setChildFocusRoute(getViewBinding().gridMusics.getId());
        getViewBinding().pageSidebar.setChildFocusRoute(getViewBinding().gridMusics.getId());
    }

    @Override
    public void onCountChanged(int tabPosition, int count) {
        // The selection is moved to the first visible row after a new count, then the page after
        // the items already held is preloaded, computed as in onListScrolled.
        updateSongCount(count);
        getViewBinding().gridMusics.setCurrentSelectItemPosition(getViewBinding().gridMusics.getFirstVisiblePosition());
        getViewBinding().gridMusics.setSelection(getViewBinding().gridMusics.getFirstVisiblePosition());
        presenter.preloadPage(getAdapter().getCount() / toItemCount(3) + 1, toItemCount(3));  //下一页
    }

    @Override
    public void onSongsLoaded(List<MusicListInfoBean.MusicInfo> data) {
        super.onDataLoaded(data);
    }

    /**
     * 搜索框
     */
    private void initSearchPanel() {
        View listView = getViewBinding().gridMusics;
        // Only the left padding changes, to make room for the visible search panel.
        listView.setPadding(getResources().getDimensionPixelSize(R.dimen.fs_content_left_padding), listView.getPaddingTop(), listView.getPaddingRight(), listView.getPaddingBottom());
        getViewBinding().searchPanel.setBackgroundColor(Color.parseColor(getString(R.string.background_color_search_panel)));
        presenter = new SearchPresenter<>();
        presenter.attachView(this);
        // Each keyword is handled on the main thread once typing pauses for 300 ms; the
        // subscription is kept in disposables with the fragment's other subscriptions.
        disposables.add(com.jakewharton.rxbinding2.widget.RxTextView.textChanges(getViewBinding().searchPanel.getEtKeywords())
                .debounce(300, TimeUnit.MILLISECONDS)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::onKeywordChanged));
    }

    /**
     * 用户输入文本
     *
     * @param charSequence
     * @throws Exception
     */
    private void onKeywordChanged(CharSequence charSequence) throws Exception {
        // The keyword is read from the panel rather than from the emitted text.
        keyword = getViewBinding().searchPanel.getRealKeywords();
        if (!Objects.equals(keyword, "")) {
            searching = true;
            // VOICE_SEARCH wins while voiceKeyword is set; otherwise typed text gives SEARCH, and
            // RECOMMEND is reached only when getRealKeywords returned null, since null passes the
            // empty-string check above.
            MusicSearchFragment.SearchMode searchMode = StringUtils.isNotEmpty(voiceKeyword) ? MusicSearchFragment.SearchMode.VOICE_SEARCH : TextUtils.isEmpty(keyword) ? MusicSearchFragment.SearchMode.RECOMMEND : MusicSearchFragment.SearchMode.SEARCH;
            page = 1;
           loadMusics(searchMode, true, page, toItemCount(3));
        } else {
            // The list reloads only on the change from searching to not searching, so repeated
            // empty emissions do nothing.
            if(searching){
                searching = false;
                reloadData();
            }
        }
    }

    /**
     * 加载数据
     */
    private void loadMusics(MusicSearchFragment.SearchMode searchMode, boolean reset, int page, int limit) {
        this.searchMode = searchMode;
        switch (searchMode) {
            case SEARCH:
                // Keywords that StringUtils treats as written go through ACTOR_AND_MEDIA_WRITE,
                // others through MEDIA; both limit the search to this singer via getMessageId.
                if (StringUtils.isNotEmpty(keyword) && StringUtils.isWrittenKeyword(keyword)) {
                    presenter.searchMusics(reset, SearchType.ACTOR_AND_MEDIA_WRITE, getMessageId(), keyword, page, limit);
                } else {
                    presenter.searchMusics(reset, SearchType.MEDIA, getMessageId(), keyword, page, limit);
                }
                break;
            case VOICE_SEARCH: //语音搜索
                presenter.voiceSearch(reset, SearchType.ACTOR_AND_MEDIAS, voiceKeyword, page, limit);
                // Cleared after one use so the next keyword change falls back to typed search.
                voiceKeyword = null;
                break;
            default: //推荐
                // Any mode other than SEARCH and VOICE_SEARCH loads the bill list with these fixed
                // arguments.
                presenter.loadBillSongs(reset, "rank", "playbill", "48", page, limit);
                break;
        }
    }
    /**
     * 滚动列表,加载下一页
     */
    private void onListScrolled(AdapterView<?> listView) {
        if(listView == null){
            return;
        }
        int lastLine = listView.getLastVisiblePosition();  //显示的最后一条
        // More is loaded once at most toItemCount(2) items remain below the last visible one.
        if (adapter.getCount() - lastLine <= toItemCount(2)) {  //移动2行,开始加载下一页
            MusicListInfoBean data =  presenter.getLastResult();
            // The next page follows from the items held, e.g. with 45 items per page and 90
            // loaded, nextPage is 3.
            int nextPage = adapter.getCount() / toItemCount(3) + 1;
            // Needs a previous result that is not the last page; nextPage > page stops repeated
            // scroll callbacks from asking for the same page twice, and page moves up only after
            // the request is sent.
            if (data != null && !data.isLastPage() && nextPage > page) {
                loadMusics(searchMode, false, nextPage, toItemCount(3));
                page = nextPage;
            }
        }
    }

    @Override
    public void onScroll(AbsListView absListView, int i, int i1, int i2) {
        // Search results page through onListScrolled; the singer's normal list keeps the inherited
        // paging.
        if(searching){
            onListScrolled(absListView);
        } else {
            super.onScroll(absListView, i, i1, i2);
        }

    }

    @Override
    public void showProgressDialog() {
        getViewBinding().progressView.setMessage("").show();
    }

    @Override
    public void dismissProgressDialog() {
        getViewBinding().progressView.dismiss();
    }

    @Override
    public void onDestroy() {
        // presenter is null when the search panel was never set up.
        if(presenter!=null) {
            presenter.detachView();
        }
        super.onDestroy();
    }
}
