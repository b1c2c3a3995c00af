/*
 * Lists the recordings the user has uploaded on a titled list page. When the view is created it
 * asks BoxApi for page 1 with 50 sounds and shows one row per sound: its serial number, two
 * spaces, then its creation time in the pattern yyyy-MM-dd HH:mm. An error or a missing level of
 * the answer ends in an empty list with the nothing notice.
 */
package cn.calnovo.karaoke.box.fragment;

import android.os.Bundle;
import android.text.format.DateFormat;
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
import cn.calnovo.karaoke.box.model.net.RecorderNetJsondataBean;
import cn.calnovo.karaoke.box.open.R;

/**
 * The user's uploaded recordings (first page of 50): song number and date of each, or an empty notice.
 */
public class MyRecordsFragment extends BaseFragment<FragmentMineListBinding> {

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
        getViewBinding().mineListTitle.setText(R.string.fragment_mine_recorder);
        disposables.add(BoxApi.getInstance().getUserSoundList(1, 50, new ErrorReportingCallBack<CacheResult<RecorderNetJsondataBean>>() {
            @Override
            public void onSuccess(CacheResult<RecorderNetJsondataBean> result) {
                List<String> rows = new ArrayList<>();
                // Any null level of the answer gives no rows, which shows as the empty notice, the
                // same as an error.
                if (result != null && result.data != null && result.data.result != null) {
                    for (RecorderNetJsondataBean.Sound sound : result.data.result) {
                        // The pattern gives a zero-padded date and a 24-hour time with minutes and
                        // no seconds.
                        rows.add(sound.serialNo + "  " + DateFormat.format("yyyy-MM-dd HH:mm", sound.createTime));
                    }
                }
                showRows(rows);
            }

            @Override
            public void onError(ApiException e) {
                super.onError(e);
                showRows(new ArrayList<>());
            }
        }));
    }

    /**
     * Sets the notice text, shows it only for zero rows, and replaces the adapter, so a later
     * answer fully replaces an earlier one.
     */
    private void showRows(List<String> rows) {
        getViewBinding().mineListEmpty.setText(R.string.mine_list_nothing);
        getViewBinding().mineListEmpty.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
        getViewBinding().mineList.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, rows));
    }
}
