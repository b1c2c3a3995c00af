/*
 * Shows music category tiles as images loaded with Glide. Every tile shares one placeholder and
 * rounded-corner request option. Each bind uses ottPic when it is non-empty, otherwise imgurl.
 */
package cn.calnovo.karaoke.box.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import cn.calnovo.karaoke.box.model.net.MusicCategoryItemBean;
import cn.calnovo.karaoke.box.open.R;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.calnovo.sdk.util.glide.GlideOptions;

import java.util.List;

import org.byteam.superadapter.SuperAdapter;
import org.byteam.superadapter.SuperViewHolder;

public class MusicCategoryAdapter extends SuperAdapter<MusicCategoryItemBean.ResultDTO> {

    /**
     * Built once and reused for every row: a placeholder while loading, and corners rounded with a
     * 10-pixel radius.
     */
    private RequestOptions mRequestOptions = GlideOptions.getInstance().createRequestOptions()
            .placeholder(R.drawable.placeholder)
            .transform(new RoundedCorners(10));
    private Fragment mFragment;

    public MusicCategoryAdapter(Context context, List<MusicCategoryItemBean.ResultDTO> models, int layoutResId) {
        super(context, models, layoutResId);
    }

    @Override
    public void onBind(SuperViewHolder holder, int viewType, int layoutPosition, MusicCategoryItemBean.ResultDTO item) {
        ImageView imageView = holder.findViewById(R.id.item_fragment_category_img);
        String imgUrl = null;
        if (!TextUtils.isEmpty(item.ottPic))
            imgUrl = item.ottPic;
        else imgUrl = item.imgurl;
        ((mFragment!=null?Glide.with(mFragment):Glide.with(getContext()))).load(imgUrl).apply(mRequestOptions).into(imageView);
    }


}
