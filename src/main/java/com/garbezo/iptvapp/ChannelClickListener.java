/*
 * On a click, stores the captured row position as the adapter's selection and refreshes every row
 * so the highlight moves, then reports the channel and position to the adapter's callback.
 */
package com.garbezo.iptvapp;

import android.view.View;

public final class ChannelClickListener implements View.OnClickListener {
    public final ChannelDrawerAdapter adapter;
    public final Channel channel;
    public final int position;

    @Override // android.view.View.OnClickListener
    public final void onClick(View v) {
        this.adapter.selectedPosition = position;
        this.adapter.notifyDataSetChanged();
        this.adapter.callback.onChannelSelected(this.channel, this.position);
    }

    public ChannelClickListener(ChannelDrawerAdapter adapter, int position, Channel channel) {
        this.adapter = adapter;
        this.position = position;
        this.channel = channel;
    }
}
