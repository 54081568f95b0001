/*
 * Backs a filterable, selectable RecyclerView whose rows are NotificationMessage objects when app
 * is one of WhatsAppUtils.WHATSAPP_PACKAGES, and MediaMessageEntry objects otherwise. items keeps
 * the full list, and setFiltered copies a subset into whichever filtered list matches the mode.
 * Binding, counting and getItem read only that filtered list. Selection is a list of positions
 * into it, cleared when the filter publishes or rows are deleted. deleteSelected removes the
 * chosen rows from the database, then from all three lists, then tells itemsDeletedListener.
 */
package com.rentarel.li.Adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.rentarel.li.NotificationMessage;
import com.rentarel.li.R;
import com.rentarel.li.Utils.NotificationDatabaseHelper;
import com.rentarel.li.Utils.TextMessageDatabaseHelper;
import com.rentarel.li.Utils.WhatsAppUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * The messages tab's list: for WhatsApp one row per chat (its last NotificationMessage), for other
 * apps one row per stored notification (MediaMessageEntry). Positions index the filtered list;
 * selected rows are shown with their own background.
 */
public final class RecyclerViewAdapterWithFilter extends RecyclerView.Adapter<MessageAdapter.MessageViewHolder> implements Filterable {
    private final Context context;
    private final String app;
    /**
     * The full unfiltered list, copied from the constructor argument so later changes to the
     * caller's list do not reach it; every filter run searches this one.
     */
    public ArrayList<Object> items;
    public ArrayList<NotificationMessage> filteredWhatsAppItems = new ArrayList<>();
    public ArrayList<MediaMessageEntry> filteredItems = new ArrayList<>();
    /**
     * Positions into the current filtered list, not into items.
     */
    public ArrayList<Integer> selectedPositions = new ArrayList<>();
    public OnItemClickListener itemClickListener;
    public OnItemLongClickListener itemLongClickListener;
    public OnItemsDeletedListener itemsDeletedListener;

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(int position);
    }

    public interface OnItemsDeletedListener {
        void onItemsDeleted();
    }

    public RecyclerViewAdapterWithFilter(Context context, String app, ArrayList<?> list) {
        this.context = context;
        this.app = app;
        this.items = new ArrayList<>(list);
        // At first the filtered list is a full copy of items, so every row shows before any filter
        // runs.
        setFiltered(this.items);
    }

    public boolean isWhatsApp() {
        // Evaluated on each call, but app is final, so the mode stays fixed for the adapter's
        // life.
        return Arrays.asList(WhatsAppUtils.WHATSAPP_PACKAGES).contains(app);
    }

    public Object getItem(int position) {
        return isWhatsApp() ? filteredWhatsAppItems.get(position) : filteredItems.get(position);
    }

    @SuppressWarnings("unchecked")
    private void setFiltered(ArrayList<?> values) {
        if (isWhatsApp()) {
            // The cast is unchecked: the list must hold NotificationMessage rows in WhatsApp mode
            // and MediaMessageEntry rows otherwise.
            filteredWhatsAppItems = new ArrayList<>((ArrayList<NotificationMessage>) values);
        } else {
            filteredItems = new ArrayList<>((ArrayList<MediaMessageEntry>) values);
        }
    }

    @Override
    public MessageAdapter.MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MessageAdapter.MessageViewHolder(LayoutInflater.from(context).inflate(R.layout.list_item_message, parent, false));
    }

    @Override
    public void onBindViewHolder(final MessageAdapter.MessageViewHolder holder, int position) {
        if (isWhatsApp()) {
            NotificationMessage message = filteredWhatsAppItems.get(position);
            holder.bind(message.author, message.content, message.date);
        } else {
            MediaMessageEntry entry = filteredItems.get(position);
            // A subtext, when present, is appended in parentheses: title Group with subtext 3 new
            // shows as Group (3 new).
            String title = entry.mimeType == null ? entry.name : entry.name + " (" + entry.mimeType + ")";
            holder.bind(title, entry.description, entry.timestamp);
        }
        // Set on every bind, because a recycled holder would otherwise keep the selected color of
        // its last row.
        holder.itemView.setBackgroundColor(selectedPositions.contains(position) ? ContextCompat.getColor(context, R.color.colorSelected) : Color.TRANSPARENT);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    // getAdapterPosition is read at click time rather than using the bound
                    // position, so the listener gets the row's current place even after rows
                    // shift.
                    itemClickListener.onItemClick(holder.getAdapterPosition());
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (itemLongClickListener != null) {
                    itemLongClickListener.onItemLongClick(holder.getAdapterPosition());
                }
                // Returning true consumes the long press, so a plain click does not also fire
                // after it.
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return isWhatsApp() ? filteredWhatsAppItems.size() : filteredItems.size();
    }

    public void toggleSelection(int position) {
        // remove(Object) reports whether the position was there, so one call both tests and
        // unselects; Integer.valueOf picks remove(Object) over remove(int), which would drop by
        // index.
        if (!selectedPositions.remove(Integer.valueOf(position))) {
            selectedPositions.add(position);
        }
        notifyItemChanged(position);
    }

    public void clearSelection() {
        selectedPositions.clear();
        notifyDataSetChanged();
    }

    /**
     * Drops the selected chats' tables, or deletes the selected notification rows, then takes
     * them out of the lists.
     */
    public void deleteSelected() {
        // The items are collected before anything is deleted, because the positions refer to the
        // filtered list as it stands now.
        ArrayList<Object> selected = new ArrayList<>();
        for (Integer position : selectedPositions) {
            selected.add(getItem(position));
        }
        if (isWhatsApp()) {
            TextMessageDatabaseHelper db = new TextMessageDatabaseHelper(context);
            for (Object item : selected) {
                // Each chat is keyed by its author, so the whole table of that author's chat goes
                // at once.
                db.dropChatTable(((NotificationMessage) item).author);
            }
            db.close();
        } else {
            NotificationDatabaseHelper db = new NotificationDatabaseHelper(context);
            for (Object item : selected) {
                MediaMessageEntry entry = (MediaMessageEntry) item;
                // Rows are matched on time, title and content, with the time written by the
                // helper's own dateFormat so it equals the stored text; every row equal on all
                // three is deleted.
                db.db.delete(NotificationDatabaseHelper.getTableName(app), "time = ? AND title = ? AND content = ?",
                        new String[]{db.dateFormat.format(entry.timestamp), entry.name, entry.description});
            }
            db.close();
        }
        // removeAll matches by equals, so each list drops the selected objects wherever they sit;
        // the list of the other type simply finds none.
        items.removeAll(selected);
        filteredWhatsAppItems.removeAll(selected);
        filteredItems.removeAll(selected);
        // Clears the positions and redraws every row, since deleting has shifted the rest.
        clearSelection();
        if (itemsDeletedListener != null) {
            itemsDeletedListener.onItemsDeleted();
        }
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            // Keeps the rows whose author/title or content holds the text, ignoring case.
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                ArrayList<Object> values = new ArrayList<>();
                // A null or empty constraint gives an empty search text, which every string
                // contains, so all rows come back.
                String text = constraint == null ? "" : constraint.toString().toLowerCase(Locale.getDefault());
                for (Object item : items) {
                    String author = item instanceof NotificationMessage ? ((NotificationMessage) item).author : ((MediaMessageEntry) item).name;
                    String content = item instanceof NotificationMessage ? ((NotificationMessage) item).content : ((MediaMessageEntry) item).description;
                    // String.valueOf stops a null author or content from throwing and compares it
                    // as the text null.
                    if (String.valueOf(author).toLowerCase(Locale.getDefault()).contains(text)
                            || String.valueOf(content).toLowerCase(Locale.getDefault()).contains(text)) {
                        values.add(item);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = values;
                results.count = values.size();
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                setFiltered((ArrayList<?>) results.values);
                // Cleared because the saved positions index the list that was just replaced.
                selectedPositions.clear();
                notifyDataSetChanged();
            }
        };
    }
}
