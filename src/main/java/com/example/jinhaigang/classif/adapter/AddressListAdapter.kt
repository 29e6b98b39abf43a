/*
 * Binds each AddresBean to an address-list row showing name, phone, the joined address, and a
 * checkbox plus label set from iszhu. Three clickable parts of the row pass the bound item to
 * three replaceable callbacks, each a no-op until its setter is called. The listeners fetch each
 * callback through its getter when the click happens, not when the row is bound, so a callback set
 * after the list is shown still takes effect.
 */
package com.example.jinhaigang.classif.adapter

import android.support.annotation.LayoutRes
import android.view.View

import com.example.jinhaigang.R
import com.example.jinhaigang.common.BaseAdapter
import com.example.jinhaigang.common.BaseViewHolder
import com.example.jinhaigang.model.AddresBean
import kotlinx.android.synthetic.main.item_address_list.view.*

class AddressListAdapter(@LayoutRes layoutId: Int = R.layout.item_address_list) : BaseAdapter<AddresBean>(layoutId) {

    // Starts as an empty lambda so clicks made before setOnMoRenClick do nothing instead of
    // failing.
    private var onMoRenClick: (AddresBean) -> Unit = {}
    fun setOnMoRenClick(moRenClick: (AddresBean) -> Unit) {
        onMoRenClick = moRenClick
    }
    fun getOnMoRenClick(): (AddresBean) -> Unit { return onMoRenClick }

    private var onEditClick: (AddresBean) -> Unit = {}
    fun setOnEditClick(editClick: (AddresBean) -> Unit) {
        onEditClick = editClick
    }
    fun getOnEditClick(): (AddresBean) -> Unit { return onEditClick }

    private var onDelClick: (AddresBean) -> Unit = {}
    fun setOnDelClick(delClick: (AddresBean) -> Unit) {
        onDelClick = delClick
    }
    fun getOnDelClick(): (AddresBean) -> Unit { return onDelClick }

    override fun convert(holder: BaseViewHolder, item: AddresBean) {

        holder.itemView.tv_item_address_list_name.text = item.name
        holder.itemView.tv_item_address_list_phone.text = item.tel
        // city and cityxx are joined with no separator between them.
        holder.itemView.tv_item_address_list_address.text = item.city + item.cityxx
        // Only iszhu == 1 checks the box; every other value, 0 included, shows the second label
        // and clears the box.
        if (item.iszhu == 1){
            holder.itemView.tv_item_address_list_moren.text = "默认地址"
            holder.itemView.cb_item_address_list.isChecked = true
        } else {
            holder.itemView.tv_item_address_list_moren.text = "设为默认地址"
            holder.itemView.cb_item_address_list.isChecked = false
        }

        // Listeners are set again on every bind so a reused row reports the item it now shows, not
        // the one it was first bound to.
        holder.itemView.lin_item_address_list_cb.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                getOnMoRenClick().invoke(item)
            }
        })

        holder.itemView.tv_item_address_edit.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                getOnEditClick().invoke(item)
            }
        })

        holder.itemView.tv_item_address_del.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                getOnDelClick().invoke(item)
            }
        })
    }

}
