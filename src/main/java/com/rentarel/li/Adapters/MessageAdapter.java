/*
 * Shows a list of NotificationMessage objects in a RecyclerView, one row per entry of messages,
 * each inflated from list_item_message. onBindViewHolder takes the message at a position and fills
 * author, content and date through MessageViewHolder.bind. It then sets the row background to the
 * deleted-message color or to transparent. The list is held by reference and read on every bind
 * and count, so changes to it show only after the owner notifies the adapter.
 */
package com.rentarel.li.Adapters;

import android.content.Context;
import android.graphics.Color;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.rentarel.li.NotificationMessage;
import com.rentarel.li.R;

import java.util.ArrayList;
import java.util.Date;

/**
 * One row per message of a chat; a deleted message gets its own background.
 */
public final class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.MessageViewHolder> {
    private final Context context;
    /**
     * Public and shared with the caller: getItemCount and onBindViewHolder both read it, so its
     * size must match the positions the RecyclerView was last told about.
     */
    public ArrayList<NotificationMessage> messages;

    public MessageAdapter(Context context, ArrayList<NotificationMessage> messages) {
        this.context = context;
        this.messages = messages;
    }

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MessageViewHolder(LayoutInflater.from(context).inflate(R.layout.list_item_message, parent, false));
    }

    @Override
    public void onBindViewHolder(MessageViewHolder holder, int position) {
        NotificationMessage message = messages.get(position);
        holder.bind(message.author, message.content, message.date);
        // Both branches set a color because holders are recycled; without the transparent case, a
        // row reused after a deleted message would keep its background.
        holder.itemView.setBackgroundColor(message.deleted ? ContextCompat.getColor(context, R.color.colorDeletedMessage) : Color.TRANSPARENT);
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    // Also holds the rows of RecyclerViewAdapterWithFilter, which use the same layout.
    static class MessageViewHolder extends RecyclerView.ViewHolder {
        final TextView author;
        final TextView text;
        final TextView time;

        MessageViewHolder(View view) {
            super(view);
            author = view.findViewById(R.id.author);
            text = view.findViewById(R.id.message_text);
            time = view.findViewById(R.id.tv_timestamp);
        }

        // A null time leaves the time empty.
        void bind(CharSequence author, CharSequence text, Date time) {
            this.author.setText(author);
            this.text.setText(text);
            // Day, month and four-digit year, then hours and minutes on a 24-hour clock.
            this.time.setText(time == null ? "" : DateFormat.format("dd/MM/yyyy HH:mm", time));
        }
    }
}
