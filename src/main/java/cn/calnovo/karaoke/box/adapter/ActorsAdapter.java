/*
 * Binds each singer item to a list row that shows its normalized name and a circle-cropped
 * portrait loaded through Glide. Both constructors build the same placeholder and caching options.
 * The Fragment constructor also keeps the fragment so that image requests follow its lifecycle.
 */
package cn.calnovo.karaoke.box.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import cn.calnovo.karaoke.box.model.net.SingerDetailBean;
import cn.calnovo.karaoke.box.open.R;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.util.List;

import org.byteam.superadapter.SuperAdapter;
import org.byteam.superadapter.SuperViewHolder;

public class ActorsAdapter extends SuperAdapter<SingerDetailBean.SingerBean> {
    private Fragment fragment;
    private RequestOptions requestOptions;

    public ActorsAdapter(Context context, List<SingerDetailBean.SingerBean> items, int layoutResId) {
        super(context, items, layoutResId);
        // Built once and reused on every bind. The circle drawable shows while an image loads and
        // replaces one that fails, and ALL keeps both the source and the transformed image in the
        // disk cache.
        requestOptions = new RequestOptions()
                .error(R.drawable.placeholder_circle)
                .placeholder(R.drawable.placeholder_circle)
                .diskCacheStrategy(DiskCacheStrategy.ALL);
    }

    public ActorsAdapter(Fragment context, List<SingerDetailBean.SingerBean> items, int layoutResId) {
        this(context.getContext(), items, layoutResId);
        fragment = context;
    }

    @Override
    public void onBind(SuperViewHolder holder, int viewType, int layoutPosition, SingerDetailBean.SingerBean item) {
        holder.setText(R.id.item_fragment_actors_name, item.getNameNorm());
        ImageView img = (ImageView) holder.findViewById(R.id.item_fragment_actors_img);

        // The OTT picture takes priority, and getImage is used only when it is null or empty.
        String coverUrl = item.getOttPic();

        if (TextUtils.isEmpty(coverUrl)) {
            coverUrl = item.getImage();
        }

        RequestManager manager;
        // A fragment-scoped request stops with that fragment, while the context scope is used when
        // the adapter was built from a plain Context.
        if (fragment != null) {
            manager = Glide.with(fragment);
        } else {
            manager = Glide.with(getContext());
        }

        // Circle cropping is applied first, then the shared options are merged on top.
        manager
                .load(coverUrl)
                .apply(RequestOptions.circleCropTransform())
                .apply(requestOptions)
                .into(img);
    }
}
