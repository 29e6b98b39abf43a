package com.example.jinhaigang.common

import android.support.annotation.LayoutRes
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

class BaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

/**
 * One row layout per adapter. A tap on a row reports its item, unless convert sets its own
 * listener. selectedPosition is -1 while nothing is selected.
 */
abstract class BaseAdapter<T>(@LayoutRes private val layoutResId: Int) : RecyclerView.Adapter<BaseViewHolder>() {
    val data: MutableList<T> = ArrayList()
    var selectedPosition = -1
    var onItemClick: (T) -> Unit = {}

    fun setOnItemClickListener(listener: (T) -> Unit) {
        onItemClick = listener
    }

    /** Copies the list, so the caller may keep changing its own. */
    open fun setData(list: List<T>?) {
        val copy = ArrayList(list ?: emptyList())
        data.clear()
        data.addAll(copy)
        notifyDataSetChanged()
    }

    abstract fun convert(holder: BaseViewHolder, item: T)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder =
        BaseViewHolder(LayoutInflater.from(parent.context).inflate(layoutResId, parent, false))

    override fun getItemCount(): Int = data.size

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        val item = data[position]
        holder.itemView.setOnClickListener { onItemClick(item) }
        convert(holder, item)
    }
}
