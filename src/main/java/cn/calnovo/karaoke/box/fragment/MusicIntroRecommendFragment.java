/*
 * Extends the music introduction page so it shows a recommendation list in place of the plain
 * intro whenever the picture info carries recommendations. It sets its song type to recommend
 * after the parent reads arguments, and routes Bundle payloads in onNewData to onNewArguments. In
 * onPicInfo it sets the favourite state and background, then either the recommendation list with
 * its focus routes or the intro image with its HTML description.
 */
package cn.calnovo.karaoke.box.fragment;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import cn.calnovo.karaoke.box.adapter.IntroduceRecommendAdapter;
import cn.calnovo.karaoke.box.databinding.FragmentMusicIntroduceBinding;
import cn.calnovo.karaoke.box.model.net.OttPicBean;

import com.bumptech.glide.Glide;

import java.util.List;

/**
 * 猜你喜欢
 */
public class MusicIntroRecommendFragment extends MusicIntroduceFragment {
    @Override
    public void onNewData(Object bundle) {
        // Bundle payloads go to onNewArguments; anything else goes to the parent's handling.
        if(bundle instanceof Bundle)
            onNewArguments((Bundle) bundle);
        else
            super.onNewData(bundle);
    }

    @Override
    protected void readArguments() {
        super.readArguments();
        // Set after super.readArguments, so it replaces whatever song type the parent read.
        songType = "recommend";
    }

    @Override
    public void onPicInfo(OttPicBean data) {
        // A null result leaves the page unchanged.
        if (data != null) {
            // Only favorited == 1 counts as collected; any other value is treated as not
            // collected.
            setCollected(data.favorited==1);
            updateCollectState(data.favorited == 1,false);
            // The background is replaced only when a non-empty URL is given.
            if (!TextUtils.isEmpty(data.background)) {
                Glide.with(this)
                        .load(data.background)
                        .into(getViewBinding().ivBackground);
            }
            List<OttPicBean.RecommendBean> list = data.recommend;
            // Any non-empty list switches to the recommendation view; a null or empty list falls
            // back to the intro image and text.
            if (list != null && list.size() > 0) {
                //显示猜你喜欢列表
                getViewBinding().introLayout.setVisibility(View.INVISIBLE);
                getViewBinding().recommendLayout.setVisibility(View.VISIBLE);
                getViewBinding().recommendList.setOnFocusChangeListener(this);
                // Builds a new adapter over data.recommend on every call.
                getViewBinding().recommendList
                        .setAdapter(new IntroduceRecommendAdapter(
                                        getBaseActivity(),
                                        data.recommend)
                                , 3);
                getViewBinding().recommendList.setOnItemClickListener((adapterView, view, i, l) -> {
                    onRecommendItemClick(data, adapterView, view, i, l);
                });
                // Left from the action button and the sidebar's child route both lead to the
                // recommendation list.
                getViewBinding().btnAction.setNextFocusLeftId(getViewBinding().recommendList.getId());
                getViewBinding().sidebar.setChildFocusRoute(getViewBinding().recommendList.getId());
            } else {
                getViewBinding().introLayout.setVisibility(View.VISIBLE);
                getViewBinding().recommendLayout.setVisibility(View.INVISIBLE);
                Glide.with(this)
                        .load(data.ottPic2)
                        .into(getViewBinding().ivOttPic);
                if (!TextUtils.isEmpty(data.description)) {
                    // The description is rendered as HTML and is set only when non-empty.
                    getViewBinding().tvDescription.setText(Html.fromHtml(data.description));
                }
            }
        }
    }

    private void onRecommendItemClick( OttPicBean data,AdapterView<?> adapterView, View view, int i, long l) {
        IntroduceRecommendAdapter adapter= (IntroduceRecommendAdapter) getViewBinding().recommendList.getAdapter();
        // Looks up the clicked entry by position in the data captured when the click listener was
        // set.
        adapter.selectItem(data.recommend.get(i));
    }
}
