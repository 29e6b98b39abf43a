package com.example.jinhaigang.common

import android.widget.TextView
import com.example.jinhaigang.R

/** A two-line row: a title and a line below it. */
class TextRowAdapter<T>(private val title: (T) -> String, private val sub: (T) -> String) : BaseAdapter<T>(R.layout.item_text) {
    override fun convert(holder: BaseViewHolder, item: T) {
        holder.itemView.findViewById<TextView>(R.id.tv_item_text_title).text = title(item)
        holder.itemView.findViewById<TextView>(R.id.tv_item_text_sub).text = sub(item)
    }
}
