/*
 * Binds SetEntity items into a layout the caller picks; that layout must hold iv_set_icon,
 * tv_set_title and tv_set_subtitle.
 */
package cn.calnovo.karaoke.box.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import org.byteam.superadapter.SuperAdapter;
import org.byteam.superadapter.SuperViewHolder;

import cn.calnovo.karaoke.box.model.lang.SetEntity;
import cn.calnovo.karaoke.box.open.R;

/**
 * One settings tile: background, icon, title and, when set, the subtitle (the split-screen mode).
 */
public class SetAdapter extends SuperAdapter<SetEntity> {

    public SetAdapter(Context context, List<SetEntity> items, int layoutResId) {
        super(context, items, layoutResId);
    }

    @Override
    public void onBind(SuperViewHolder holder, int viewType, int layoutPosition, SetEntity item) {
        // A bgId of 0 means the entity gives no background, so the row keeps the one it already
        // has.
        if (item.bgId != 0) {
            holder.itemView.setBackgroundResource(item.bgId);
        }
        holder.setImageResource(R.id.iv_set_icon, item.resId);
        holder.setText(R.id.tv_set_title, item.title);
        TextView subtitle = holder.findViewById(R.id.tv_set_subtitle);
        subtitle.setText(item.subtitle);
        // A null or empty subtitle hides its view, so the tile shows the title alone.
        subtitle.setVisibility(TextUtils.isEmpty(item.subtitle) ? View.GONE : View.VISIBLE);
    }
}
