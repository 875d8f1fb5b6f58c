/*
 * Feeds the channel drawer's list: each row is one inflated TextView showing a channel's name,
 * marked selected when its position equals selectedPosition, and given a focus listener and a
 * click listener that carries this adapter, the row's position and its channel.
 */
package com.garbezo.iptvapp

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/** The drawer's rows: one per channel name, the selected position marked. */
class ChannelDrawerAdapter(@JvmField val callback: Callback) :
    RecyclerView.Adapter<ChannelDrawerAdapter.Holder>() {

    fun interface Callback {
        fun onChannelSelected(channel: Channel, position: Int)
    }

    class Holder(val text: TextView) : RecyclerView.ViewHolder(text)

    /**
     * Read on every bind and every count, so replacing this list or selectedPosition changes no
     * rows until the adapter is notified.
     */
    @JvmField var channels: List<Channel> = emptyList()
    @JvmField var selectedPosition = 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_channel, parent, false) as TextView
    )

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val channel = channels[position]
        holder.text.text = channel.name
        holder.text.isSelected = position == selectedPosition
        holder.text.onFocusChangeListener = FocusScaleListener()
        holder.text.setOnClickListener(ChannelClickListener(this, position, channel))
    }

    override fun getItemCount() = channels.size
}
