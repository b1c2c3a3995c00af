/*
 * Fills one purchase-record row by giving each of five text views a localized format string with
 * one field of the item. The item's type decides both the time label and whether the order number
 * is shown.
 */
package cn.calnovo.karaoke.box.adapter

import android.content.Context
import android.view.View
import android.widget.TextView

import cn.calnovo.karaoke.box.model.net.PurchaseRecordBean
import cn.calnovo.karaoke.box.open.R

import org.byteam.superadapter.SuperAdapter
import org.byteam.superadapter.SuperViewHolder

class PurchaseRecordAdapter(context: Context, list: MutableList<PurchaseRecordBean.Result>, layoutId: Int)
    : SuperAdapter<PurchaseRecordBean.Result>(context, list, layoutId) {
    override fun onBind(holder: SuperViewHolder, viewType: Int, layoutPosition: Int, item: PurchaseRecordBean.Result) {
        val productNameTv: TextView = holder.itemView.findViewById(R.id.purchase_record_item_product_name)
        val createTimeTv: TextView = holder.itemView.findViewById(R.id.purchase_record_item_create_time)
        val accountTv: TextView = holder.itemView.findViewById(R.id.purchase_record_item_account)
        val orderNumberTv: TextView = holder.itemView.findViewById(R.id.purchase_record_item_order_number)
        val deadLineTv: TextView = holder.itemView.findViewById(R.id.purchase_record_item_deadline_tv)
        productNameTv.text = String.format(context.getString(R.string.purchase_record_product_name), item.productName)
        // Type 1 labels createTime with the create-time string. Every other type, including
        // unknown values, labels the same createTime value with the get-time string.
        createTimeTv.text = if (item.type == 1) String.format(context.getString(R.string.purchase_record_create_time), item.createTime) else String.format(context.getString(R.string.purchase_record_get_time), item.createTime)
        accountTv.text = String.format(context.getString(R.string.purchase_record_account), item.account)
        orderNumberTv.text = String.format(context.getString(R.string.purchase_record_order_number), item.orderNo)
        deadLineTv.text = String.format(context.getString(R.string.purchase_record_deadline_time), item.vipDeadline)

        // Only type 1 shows the order number. Other types hide it with GONE, so the row collapses
        // instead of leaving a blank gap.
        if (item.type == 1) {
            orderNumberTv.visibility = View.VISIBLE
        } else {
            orderNumberTv.visibility = View.GONE
        }
    }
}
