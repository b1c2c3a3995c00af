/*
 * Binds opera category cells: an item whose id is -1 shows a fixed layout in place of an image,
 * and every other item loads its horizontal image through Glide with a placeholder and rounded
 * corners.
 */
package cn.calnovo.karaoke.box.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import cn.calnovo.karaoke.box.model.net.OperaCategoryBean;
import cn.calnovo.karaoke.box.open.R;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.calnovo.sdk.util.glide.GlideOptions;

import java.util.List;

import me.jessyan.autosize.utils.AutoSizeUtils;

import org.byteam.superadapter.SuperAdapter;
import org.byteam.superadapter.SuperViewHolder;

public class OperaCategoryAdapter extends SuperAdapter<OperaCategoryBean> {
    private Context context;
    private RequestOptions requestOptions;

    public OperaCategoryAdapter(Context context, List<OperaCategoryBean> items, int layoutResId) {
        super(context, items, layoutResId);
        this.context = context;
        // Built once and reused for every bind; the same placeholder covers both loading and load
        // failure, and the 4 dp corner radius is converted to pixels for the screen.
        requestOptions = GlideOptions.getInstance().createRequestOptions()
                .placeholder(R.drawable.opera_placeholder)
                .error(R.drawable.opera_placeholder)
                .transform(new RoundedCorners(AutoSizeUtils.dp2px(getContext(), 4)));
    }

    @Override
    public void onBind(SuperViewHolder holder, int i, int i1, OperaCategoryBean item) {
        ConstraintLayout layoutRoot = holder.findViewById(R.id.item_choose_base_layout);
        ImageView iv = holder.findViewById(R.id.item_img);
        // Both views get an explicit visibility in each branch because recycled holders keep the
        // state of the item they showed last.
        if (item.getId() == -1) {
            iv.setVisibility(View.GONE);
            layoutRoot.setVisibility(View.VISIBLE);
        } else {
            iv.setVisibility(View.VISIBLE);
            layoutRoot.setVisibility(View.GONE);
            //加载
            Glide.with(context).load(item.getHorizontalImg()).apply(requestOptions).into(iv);
        }
    }
}
