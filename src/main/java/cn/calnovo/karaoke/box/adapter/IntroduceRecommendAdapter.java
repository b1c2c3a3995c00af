package cn.calnovo.karaoke.box.adapter;

import android.content.Context;
import android.view.View;

import cn.calnovo.karaoke.box.model.net.OttPicBean;
import cn.calnovo.karaoke.box.open.R;

import java.util.List;

import org.byteam.superadapter.SuperAdapter;
import org.byteam.superadapter.SuperViewHolder;

/**
 * The "guess you like" grid of the album introduction: one row per recommendation, by its name, the picked
 * one marked with the selected sign.
 */
public class IntroduceRecommendAdapter extends SuperAdapter<OttPicBean.RecommendBean> {

    private OttPicBean.RecommendBean selectedItem;

    public IntroduceRecommendAdapter(Context context, List<OttPicBean.RecommendBean> items) {
        super(context, items, R.layout.item_choose_base);
    }

    @Override
    public void onBind(SuperViewHolder holder, int viewType, int layoutPosition, OttPicBean.RecommendBean item) {
        holder.setText(R.id.item_choose_base_text, item.name);
        holder.setVisibility(R.id.selected_sign, item == selectedItem ? View.VISIBLE : View.GONE);
    }

    public void selectItem(OttPicBean.RecommendBean item) {
        selectedItem = item;
        notifyDataSetHasChanged();
    }
}
