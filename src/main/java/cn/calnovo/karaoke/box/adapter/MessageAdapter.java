/*
 * Binds message rows of a focus-state multi-column list. Title, content and a 1-based index are
 * filled after the base class binds the row. A touch-area helper is then called on the row's
 * detail and delete views.
 */
package cn.calnovo.karaoke.box.adapter;

import android.content.Context;

import cn.calnovo.karaoke.box.model.net.MessageBean;
import cn.calnovo.karaoke.box.open.R;
import cn.calnovo.karaoke.box.utils.TouchDelegateUtils;

import com.calnovo.sdk.view.multiview.FocusStateMultiColumnViewBaseAdapter;

import java.util.List;

import me.jessyan.autosize.utils.AutoSizeUtils;

import org.byteam.superadapter.SuperViewHolder;

public class MessageAdapter extends FocusStateMultiColumnViewBaseAdapter<MessageBean> {
    public MessageAdapter(Context context, List<MessageBean> models, int itemLayoutId) {
        super(context, models, itemLayoutId);
    }

    @Override
    public void onBind(SuperViewHolder holder, int viewType, int layoutPosition, MessageBean item) {
        super.onBind(holder, viewType, layoutPosition, item);
        holder.setText(R.id.item_fragment_message_title, item.msgTitle);
        holder.setText(R.id.item_fragment_message_conent, item.msgContent);
        // Position 0 shows "1".
        holder.setText(R.id.item_fragment_index, "" + (layoutPosition + 1));

        // Passes the message list layout, two -1 amounts, two amounts of 10 mm converted to pixels
        // for this screen by AutoSizeUtils, and the detail and delete views as targets. This runs
        // on every bind.
        TouchDelegateUtils.expandTouchArea(holder.findViewById(R.id.layout_message_list), -1, -1, AutoSizeUtils.mm2px(getContext(), 10), AutoSizeUtils.mm2px(getContext(), 10), holder.findViewById(R.id.item_fragment_message_detail), holder.findViewById(R.id.item_fragment_message_delete));

    }


}
