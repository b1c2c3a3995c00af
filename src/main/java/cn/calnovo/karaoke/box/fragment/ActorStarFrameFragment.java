/*
 * Fills a four-column grid with the logged-in user's favourite singers, fetched once from BoxApi,
 * and opens the singer detail page when a tile is clicked. startList builds the adapter, wires the
 * click and starts the request; listSize reads the adapter's count; releaseList disposes the
 * request. The adapter is only created in startList, so listSize relies on startList having run
 * first. With no user, nothing is fetched and the empty list is reported as loaded at once.
 */
package cn.calnovo.karaoke.box.fragment;

import android.os.Bundle;

import cn.calnovo.karaoke.box.adapter.ActorsAdapter;
import cn.calnovo.karaoke.box.api.BoxApi;
import cn.calnovo.karaoke.box.api.callback.ErrorReportingCallBack;
import cn.calnovo.karaoke.box.model.net.SingerDetailBean;
import cn.calnovo.karaoke.box.navigation.AppContext;
import cn.calnovo.karaoke.box.open.R;
import cn.calnovo.karaoke.box.utils.UserInfoManager;

import com.calnovo.sdk.view.multiview.FocusStateMultiColumnView;
import com.zhouyou.http.cache.model.CacheResult;
import com.zhouyou.http.exception.ApiException;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;

/**
 * The user's favourite singers (favorite/listFavorites type 2) as a panel of
 * AliMineMusicsFragment; a singer opens the singer's songs.
 */
public class ActorStarFrameFragment extends PlayListFrameFragment {
    private ActorsAdapter adapter;
    private Disposable request;

    @Override
    protected void startList(FocusStateMultiColumnView list) {
        adapter = new ActorsAdapter(this, new ArrayList<>(), R.layout.item_singer);
        list.setNumColumns(4);
        list.setAdapter(adapter);
        // The bundle carries the singer's ns, type, id and normalised name under the MESSAGE_* and
        // TITLE keys.
        list.setOnItemClickListener((parent, view, position, id) -> {
            SingerDetailBean.SingerBean singer = adapter.getItem(position);
            Bundle bundle = new Bundle();
            bundle.putString("MESSAGE_NS", singer.getNs());
            bundle.putString("MESSAGE_TYPE", singer.getType());
            bundle.putString("MESSAGE_ID", singer.getId());
            bundle.putString("TITLE", singer.getNameNorm());
            startActivityWithExtras(AppContext.getSingerDetailPage(), bundle);
        });
        // Without a user there is no uuid to ask with, so the request is skipped and the empty
        // list is reported as finished.
        if (UserInfoManager.getInstance().getUser() == null) {
            onRequestSuccess();
            return;
        }
        onRequestPrepared(true);
        // Page 1 with 45 rows: only the first 45 favourites are fetched, and no further page is
        // requested here.
        request = BoxApi.getInstance().getFavoriteSingers(UserInfoManager.getInstance().getUser().uuid, 1, 45,
                new ErrorReportingCallBack<CacheResult<SingerDetailBean>>() {
                    @Override
                    public void onSuccess(CacheResult<SingerDetailBean> response) {
                        if (response.data != null && response.data.getResult() != null) {
                            adapter.addAll(response.data.getResult());
                        }
                        // The count is reported even when the response had no result, so the panel
                        // then sees 0.
                        onCountChanged(adapter.getCount());
                        onRequestSuccess();
                    }

                    @Override
                    public void onError(ApiException e) {
                        super.onError(e);
                        onRequestFailed(e.getCode(), e.getMessage());
                        // onRequestSuccess also follows a failure, so the loading state ends
                        // either way.
                        onRequestSuccess();
                    }
                });
    }

    @Override
    protected int listSize() {
        return adapter.getCount();
    }

    @Override
    protected void releaseList() {
        // request stays null when startList returned early for a logged-out user.
        if (request != null) {
            request.dispose();
        }
    }
}
