package com.rentarel.li.Adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rentarel.li.R;
import com.rentarel.li.Utils.NotificationDatabaseHelper;

import java.util.ArrayList;

/**
 * Filterable checklist of com.rentarel.li.MediaListAdapter items. allItems holds the full set and
 * visibleItems the subset that is shown. Row positions always index visibleItems. Checked state is
 * stored by item title in checkedPaths, not by position, so it survives filtering and reordering.
 */
public class MediaListAdapterRecycler extends RecyclerView.Adapter<MediaListAdapterRecycler.CheckableViewHolder> implements Filterable {
    private static final String tag = "a";
    public CheckChangeListener checkChangeListener;
    private SelectionListener selectionListener;
    private long lastAnimationTime = 0;
    public ArrayList<com.rentarel.li.MediaListAdapter> allItems = new ArrayList<>();
    public ArrayList<com.rentarel.li.MediaListAdapter> visibleItems = new ArrayList<>();
    public ArrayList<String> checkedPaths = new ArrayList<String>();
    private boolean checkboxVisible = true;
    private boolean showRemoveButton = false;
    public AppFilter filter = new AppFilter();
    private Context context;
    public interface SelectionListener{}
    public interface CheckChangeListener {
        /**
         * Called when an item's checkbox is toggled
         *
         * @param item      The {com.rentarel.li.MediaListAdapter} for the list item
         * @param position  The position of the item
         * @param isChecked TRUE if the item's checkbox is now checked
         */
        public void onItemChecked(com.rentarel.li.MediaListAdapter item, int position, boolean isChecked);
    }

    /**
     * Class that holds a cached view for a row item in the app list UI
     *
     */
    class CheckableViewHolder extends RecyclerView.ViewHolder {
        TextView label;
        ImageView icon;
        CheckBox checkBox;
        ImageButton removeButton;

        /**
         * Constructor
         *
         * @param row The full list item view
         */
        CheckableViewHolder(View row) {
            super(row);
            this.icon = row.findViewById(R.id.icon_view);
            this.label = row.findViewById(R.id.text_label);
            this.checkBox = row.findViewById(R.id.checkbox);
            this.removeButton = row.findViewById(R.id.button_remove);
        }
    }

    public MediaListAdapterRecycler(Context context) {
        super();
        this.context = context;
        NotificationDatabaseHelper db = new NotificationDatabaseHelper(context);
        // Rows whose title is in the helper's applicable tables start out checked.
        checkedPaths.addAll(db.getApplicableTables());
        db.close();
    }

    @Override
    public CheckableViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflate the custom row layout
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.list_item_app_checkable, parent, false);
        // Return a new CheckableViewHolder
        return new CheckableViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final CheckableViewHolder holder, final int position) {
        // Set the label and image from this item's data
        holder.label.setText(visibleItems.get(position).path);
        // The label shows the item's path, while the checkbox is matched on its title.
        holder.icon.setImageDrawable(visibleItems.get(position).icon);
        // Add checkboxes if we're showing them
        holder.checkBox.setVisibility(checkboxVisible ? View.VISIBLE : View.GONE);
        // Check off items that are in the list
        holder.checkBox.setChecked(checkedPaths.contains(visibleItems.get(position).title));
        // Handle clicking the remove icon on each item
        holder.removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int pos = holder.getAdapterPosition();
                if (selectionListener != null) {
                    visibleItems.get(pos);
                }
            }
        });
        // Hide remove button unless we need to show it
        holder.removeButton.setVisibility(View.GONE);
        // Opens a database helper on every bind while the remove button is enabled.
        if (showRemoveButton) {
            // Show the remove button for this item if it has a table
            NotificationDatabaseHelper db = new NotificationDatabaseHelper(context);
            if (db.getApplicableTables().contains(visibleItems.get(holder.getAdapterPosition()).title))
                holder.removeButton.setVisibility(View.VISIBLE);
            db.close();
        }
        // Handle input
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int pos = holder.getAdapterPosition();
                // A row on its way out of a refreshed list has no position any more.
                if (pos == RecyclerView.NO_POSITION)
                    return;
                com.rentarel.li.MediaListAdapter item = visibleItems.get(pos);
                if (selectionListener != null) {

                }
                if (checkboxVisible) {
                    // Toggle checked icon for the item
                    boolean isChecked;
                    // A title is added only when absent and removed when present, so clicks never
                    // create duplicate entries.
                    if (checkedPaths.contains(item.title)) {
                        // Item is currently checked here, so remove the check
                        checkedPaths.remove(item.title);
                        isChecked = false;
                    } else {
                        // Item is currently unchecked so check it now
                        checkedPaths.add(item.title);
                        isChecked = true;
                    }
                    // Update UI
                    holder.checkBox.setChecked(isChecked);
                    if (checkChangeListener != null) {
                        // Notify client
                        checkChangeListener.onItemChecked(item, pos, isChecked);
                    }
                }
            }
        });
        // Apply sequential animation for rows
        if (lastAnimationTime == 0 || System.currentTimeMillis() - lastAnimationTime < 300) {
            // Animate list item when first rendered here
            Animation anim = AnimationUtils.loadAnimation(context, android.R.anim.slide_in_left);
            anim.setInterpolator(new DecelerateInterpolator());
            anim.setDuration(200);
            // Staggers rows by 80 ms each. Row 0 starts at once, row 5 after 400 ms, and every row
            // slides for 200 ms.
            anim.setStartOffset(position * 80);
            holder.itemView.startAnimation(anim);
            lastAnimationTime = System.currentTimeMillis();
        }
    }

    @Override
    public int getItemCount() {
        return visibleItems.size();
    }

    /**
     * Checks off items in the list view
     *
     * @param position The position of the item to check
     * @param isChecked TRUE to check the box for the item
     */
    public void setItemChecked(int position, boolean isChecked ){
        // Position indexes visibleItems, so it must refer to the currently filtered list.
        String item = this.visibleItems.get(position).title;
        // Update the checked list
        if (isChecked && !checkedPaths.contains(item))
            checkedPaths.add(item);
        else if (!isChecked)
            checkedPaths.remove(item);
        // Notify adapter
        notifyItemChanged(position);
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    public class AppFilter extends Filter {
        private CharSequence lastConstraint = null;

        /**
         * Invalidates the current filter and applies a new one to the data.
         * (in case the original constraint has not changed but the list of
         * the underlying data has)
         */
        public void reapplyFilter() {
            // lastConstraint is null before the first filtering pass, and TextUtils.isEmpty treats
            // null as empty.
            publishResults(lastConstraint, performFiltering(lastConstraint));
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Save the constraint for reapplyFilter() calls
            lastConstraint = constraint;
            ArrayList<com.rentarel.li.MediaListAdapter> filteredValues;
            // A null or empty constraint yields a copy of allItems, so visibleItems never shares a
            // list with allItems.
            if (TextUtils.isEmpty(constraint))
                // No filter, use the whole list
                filteredValues = new ArrayList<>(allItems);
            else {
                // Create a new list based on the given constraint
                filteredValues = new ArrayList<>();
                // The match is a case-insensitive substring test on the item's path. Items with a
                // null or empty path never match a non-empty constraint. For example, "img"
                // matches "/sdcard/IMG_01.jpg".
                String filterSeq = constraint.toString().toLowerCase();
                for (com.rentarel.li.MediaListAdapter item : allItems) {
                    String nm = item.path;
                    if (!TextUtils.isEmpty(nm) && nm.toLowerCase().contains(filterSeq))
                        filteredValues.add(item);
                }
            }
            FilterResults results = new FilterResults();
            results.values = filteredValues;
            results.count = filteredValues.size();
            return results;
        }

        /**
         * This is where the List item is updated to be displayed
         */
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Cast the results as a list of {com.rentarel.li.MediaListAdapter}
            visibleItems = (ArrayList<com.rentarel.li.MediaListAdapter>) results.values;
            // The whole visible list is replaced, so a full refresh is needed rather than per-item
            // notifications.
            notifyDataSetChanged();
        }
    }
}
