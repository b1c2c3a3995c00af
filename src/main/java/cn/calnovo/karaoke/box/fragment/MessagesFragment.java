/*
 * Lists the user's messages on a titled list page. When the view is created it asks BoxApi for
 * page 1 with 50 items and turns each message into one two-line row, title above content, in a
 * plain ArrayAdapter list. An error and an answer with a missing level both end in an empty list
 * with the nothing notice, so the page never stays blank.
 */
package cn.calnovo.karaoke.box.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zhouyou.http.cache.model.CacheResult;
import com.zhouyou.http.exception.ApiException;

import java.util.ArrayList;
import java.util.List;

import cn.calnovo.karaoke.box.api.BoxApi;
import cn.calnovo.karaoke.box.api.callback.ErrorReportingCallBack;
import cn.calnovo.karaoke.box.databinding.FragmentMineListBinding;
import cn.calnovo.karaoke.box.fragment.base.BaseFragment;
import cn.calnovo.karaoke.box.model.net.MessageBean;
import cn.calnovo.karaoke.box.model.net.MessageJsonDataBean;
import cn.calnovo.karaoke.box.open.R;

/**
 * The user's messages (first page of 50): title and content of each, or an empty notice.
 */
public class MessagesFragment extends BaseFragment<FragmentMineListBinding> {

    @Override
    protected FragmentMineListBinding inflateBinding(@NonNull LayoutInflater inflater, @Nullable ViewGroup container) {
        return FragmentMineListBinding.inflate(inflater, container, false);
    }

    @Override
    protected View getContentView() {
        return getViewBinding().mineList;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getViewBinding().mineListTitle.setText(R.string.fragment_mine_message);
        disposables.add(BoxApi.getInstance().getMessageAlbum(1, 50, new ErrorReportingCallBack<CacheResult<MessageJsonDataBean>>() {
            @Override
            public void onSuccess(CacheResult<MessageJsonDataBean> result) {
                List<String> rows = new ArrayList<>();
                // Any null level of the answer gives an empty row list, which shows the same as an
                // error.
                if (result != null && result.data != null && result.data.result != null) {
                    for (MessageBean message : result.data.result) {
                        // Plain string joining means a null title or content shows as the text
                        // "null".
                        rows.add(message.msgTitle + "\n" + message.msgContent);
                    }
                }
                showRows(rows);
            }

            @Override
            public void onError(ApiException e) {
                super.onError(e);
                // An empty list is shown so the notice replaces the list instead of the page
                // waiting.
                showRows(new ArrayList<>());
            }
        }));
    }

    /**
     * Each call sets the notice text, shows the notice only when there are no rows, and replaces
     * the list's adapter, so a later answer fully replaces an earlier one.
     */
    private void showRows(List<String> rows) {
        getViewBinding().mineListEmpty.setText(R.string.mine_list_nothing);
        getViewBinding().mineListEmpty.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
        getViewBinding().mineList.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, rows));
    }
}
