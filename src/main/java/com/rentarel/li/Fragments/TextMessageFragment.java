/*
 * Lists recent text messages for the app chosen in MainActivity.currentApp, with swipe-to-refresh,
 * multi-select deletion, and a top panel that asks for the notification listener to be enabled.
 * For packages in WHATSAPP_PACKAGES, reloadMessages reads the last message per author from
 * TextMessageDatabaseHelper; for other packages it reads stored notifications from
 * NotificationDatabaseHelper. Each reload builds a new RecyclerViewAdapterWithFilter and wires its
 * click, long-click and deletion callbacks back to this fragment. onResume reloads only when there
 * is no adapter or its item count no longer matches the database. A long-click opens an ActionMode
 * whose callback drives selection, deletion and select-all.
 */
package com.rentarel.li.Fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.rentarel.li.Adapters.RecyclerViewAdapterWithFilter;
import com.rentarel.li.ChatActivity;
import com.rentarel.li.MainActivity;
import com.rentarel.li.NotificationListener;
import com.rentarel.li.NotificationMessage;
import com.rentarel.li.R;
import com.rentarel.li.Utils.NotificationDatabaseHelper;
import com.rentarel.li.Utils.TextMessageDatabaseHelper;
import com.rentarel.li.Utils.WhatsAppUtils;

import java.util.Arrays;

/**
 * Serves as the click and long-click listener for every adapter that reloadMessages creates.
 */
public final class TextMessageFragment extends Fragment
        implements RecyclerViewAdapterWithFilter.OnItemClickListener,
        RecyclerViewAdapterWithFilter.OnItemLongClickListener {
    private AppCompatButton topPanelButton;
    private LinearLayout topPanelLayout;
    private View rootView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayout placeholderLayout;
    private RecyclerView recyclerView;
    /**
     * Captured once in onCreateView, so a later change to MainActivity.currentApp takes effect
     * only when the view is recreated.
     */
    private String currentAppPackage;
    /**
     * Replaced on every reload. updatePlaceholderVisibility reads it, so it must run only after
     * reloadMessages has assigned an adapter.
     */
    private RecyclerViewAdapterWithFilter adapter;

    /**
     * Non-null only while selection mode is open: it is set in onItemLongClick and cleared in
     * onDestroyActionMode.
     */
    private ActionMode actionMode;
    private ActionModeCallback actionModeCallback = new ActionModeCallback();

    /**
     * No data is loaded here. The first load happens in onResume, where the missing adapter forces
     * reloadMessages.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        this.currentAppPackage = MainActivity.currentApp;

        View rootView = inflater.inflate(R.layout.fragment_text_message, container, false);
        this.rootView = rootView;

        this.topPanelLayout = rootView.findViewById(R.id.top_panel_view);
        this.topPanelButton = rootView.findViewById(R.id.top_panel_button);

        this.recyclerView = rootView.findViewById(R.id.recycler_view);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));

        SwipeRefreshLayout swipeRefreshLayout = rootView.findViewById(R.id.swipeToRefresh);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public final void onRefresh() {
                reloadMessages();
            }
        });
        this.swipeRefreshLayout = swipeRefreshLayout;

        return this.rootView;
    }

    @Override
    public final void onResume() {
        super.onResume();


        final Intent settingsIntent;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            settingsIntent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
        } else {
            settingsIntent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
        }


        // When the listener is disabled, the panel is shown and its button opens the notification
        // listener settings with a toast.
        if (NotificationListener.isNotificationListenerEnabled(getContext())) {
            topPanelLayout.setVisibility(View.GONE);
        } else {
            topPanelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(settingsIntent);
                    Toast.makeText(getContext(), getString(R.string.please_enable_wamr), Toast.LENGTH_SHORT).show();
                }
            });
            topPanelLayout.setVisibility(View.VISIBLE);
        }


        TextMessageDatabaseHelper textMessagesDatabaseHelper = new TextMessageDatabaseHelper(getContext());
        NotificationDatabaseHelper notificationDatabaseHelper = new NotificationDatabaseHelper(getContext());

        // For "com.whatsapp", the adapter size is compared with the number of chat tables: 5 items
        // against 6 tables triggers a reload. Other packages compare against the row count of that
        // package's notification table. Equal counts with changed contents do not reload.
        RecyclerViewAdapterWithFilter adapter = (RecyclerViewAdapterWithFilter) this.recyclerView.getAdapter();
        if (adapter == null ||
                (this.currentAppPackage.equals("com.whatsapp")
                        && (adapter.items.size() != textMessagesDatabaseHelper.getChatTableNames().size()))) {
            reloadMessages();
        } else {
            if (!this.currentAppPackage.equals("com.whatsapp")) {
                int size = (int) DatabaseUtils.queryNumEntries(notificationDatabaseHelper.db, NotificationDatabaseHelper.getTableName(this.currentAppPackage));
                if (adapter.items.size() != size) {
                    reloadMessages();
                }
            }
        }

        // Both helpers are closed whether or not a reload happened; reloadMessages opens and
        // closes its own helper.
        textMessagesDatabaseHelper.close();
        notificationDatabaseHelper.close();
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The help item is shown in the action bar until help has been opened once, as tracked by
        // the "shown_help_textmess" preference.
        inflater.inflate(R.menu.frag_default, menu);

        SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        if (defaultPreferences.getBoolean("shown_help_textmess", false)) {
            menu.findItem(R.id.action_help).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        } else {
            menu.findItem(R.id.action_help).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_help) {
            SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
            // The flag is saved before the dialog shows, so help moves to the overflow menu on the
            // next menu inflation.
            defaultPreferences.edit().putBoolean("shown_help_textmess", true).apply();

            new AlertDialog.Builder(getContext())
                .setTitle(R.string.help)
                .setMessage(R.string.dialog_help_message_textmessages)
                .create().show();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The spinner is turned on only if a swipe has not already turned it on, and it is turned off
     * once the synchronous load finishes.
     */
    final void reloadMessages() {
        if (!this.swipeRefreshLayout.isRefreshing()) {
            this.swipeRefreshLayout.setRefreshing(true);
        }

        // The data source is chosen by membership in WHATSAPP_PACKAGES: per-author last messages
        // for those packages, raw notifications for any other package.
        if (Arrays.asList(WhatsAppUtils.WHATSAPP_PACKAGES).contains(this.currentAppPackage)) {
            TextMessageDatabaseHelper databaseHelper = new TextMessageDatabaseHelper(getContext());
            this.adapter = new RecyclerViewAdapterWithFilter(getContext(), this.currentAppPackage, databaseHelper.getLastMessagesForAuthors());
            databaseHelper.close();
        } else {
            NotificationDatabaseHelper databaseHelper = new NotificationDatabaseHelper(getContext());
            this.adapter = new RecyclerViewAdapterWithFilter(getContext(), this.currentAppPackage, databaseHelper.getNotifications(this.currentAppPackage));
            databaseHelper.close();
        }

        // Filter.filter runs the filtering on a worker thread and publishes its result on the main
        // thread, so filtered data can arrive after the adapter is attached.
        this.adapter.getFilter().filter(null);
        this.adapter.itemClickListener = this;
        this.adapter.itemLongClickListener = this;
        // Deletions inside the adapter report back here so the placeholder can appear when the
        // last item goes.
        this.adapter.itemsDeletedListener = new RecyclerViewAdapterWithFilter.OnItemsDeletedListener() {
            @Override
            public final void onItemsDeleted() {
                updatePlaceholderVisibility();
            }
        };
        this.recyclerView.setAdapter(this.adapter);

        updatePlaceholderVisibility();

        this.swipeRefreshLayout.setRefreshing(false);

        // Any open selection refers to the old adapter's positions, so it is ended;
        // onDestroyActionMode then clears the new adapter's selection and resets actionMode.
        if (this.actionMode != null) {
            this.actionMode.finish();
        }

        new Handler().post(new Runnable() {
            @Override
            public final void run() {
            }
        });
    }

    /**
     * Uses the unfiltered items list, so a filter that matches nothing still keeps the list
     * visible as long as items exist.
     */
    public final void updatePlaceholderVisibility() {
        this.placeholderLayout = this.rootView.findViewById(R.id.placeholder_view);

        if (this.adapter.items.size() > 0) {
            this.recyclerView.setVisibility(View.VISIBLE);
            this.placeholderLayout.setVisibility(View.GONE);
        } else {
            this.recyclerView.setVisibility(View.GONE);
            this.placeholderLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * While selection mode is open, a tap toggles selection. Otherwise only WhatsApp adapters
     * react, opening ChatActivity with the item's author passed as "chatName".
     */
    @Override
    public final void onItemClick(int position) {
        if (this.actionMode != null) {
            toggleItemSelection(position);
        } else {
            if (this.adapter.isWhatsApp()) {
                Intent intent = new Intent(getContext(), ChatActivity.class);
                intent.putExtra("chatName", ((NotificationMessage) adapter.getItem(position)).author);
                startActivity(intent);
            }
        }
    }

    /**
     * The first long-click starts selection mode; every long-click then toggles its item, so the
     * pressed item becomes the first one selected.
     */
    @Override
    public final void onItemLongClick(int position) {
        if (this.actionMode == null) {
            this.actionMode = getActivity().startActionMode(this.actionModeCallback);
        }
        toggleItemSelection(position);
    }

    /**
     * Closes the mode when the selection drops to zero. Otherwise the title shows the count, for
     * example "3" after three toggles on different items.
     */
    private void toggleItemSelection(int position) {
        this.adapter.toggleSelection(position);
        int size = this.adapter.selectedPositions.size();

        if (size == 0) {
            this.actionMode.finish();
        } else {
            this.actionMode.setTitle(String.valueOf(size));
            this.actionMode.invalidate();
        }
    }

    /**
     * Disables swipe-to-refresh while selection is active, since a reload would swap the adapter
     * and invalidate the selected positions.
     */
    private class ActionModeCallback implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.actionmode_recent_messages, menu);
            TextMessageFragment.this.swipeRefreshLayout.setEnabled(false);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed by invalidate.
            return false;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            int itemId = item.getItemId();
            String joinedSelectedNames;

            switch (itemId) {
                case R.id.action_delete:
                    // For WhatsApp, the authors of the selected items are joined with newlines in
                    // selection order and shown for confirmation; deletion and closing the mode
                    // happen only on Delete. Other packages delete at once without a dialog.
                    if (TextMessageFragment.this.adapter.isWhatsApp()) {
                        final NotificationMessage firstNotificationMessage = (NotificationMessage) TextMessageFragment.this.adapter.getItem(TextMessageFragment.this.adapter.selectedPositions.get(0).intValue());

                        joinedSelectedNames = firstNotificationMessage.author;
                        if (TextMessageFragment.this.adapter.selectedPositions.size() > 1) {
                            for (int i = 1; i < TextMessageFragment.this.adapter.selectedPositions.size(); i++) {
                                NotificationMessage notificationMessage = (NotificationMessage) TextMessageFragment.this.adapter.getItem(TextMessageFragment.this.adapter.selectedPositions.get(i).intValue());
                                joinedSelectedNames += "\n" + notificationMessage.author;
                            }
                        }

                        new AlertDialog.Builder(TextMessageFragment.this.getContext())
                                .setTitle(R.string.dialog_title_delete_following_chats)
                                .setMessage(joinedSelectedNames)
                                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which) {
                                        TextMessageFragment.this.adapter.deleteSelected();
                                        mode.finish();
                                    }
                                })
                                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).create().show();
                    } else {
                        TextMessageFragment.this.adapter.deleteSelected();
                        mode.finish();
                    }

                    return true;
                // Clears the selection, then selects indices 0 to size-1 of the filtered list that
                // matches the adapter type, refreshing each row. With 4 filtered chats, positions
                // 0 to 3 are selected and the title becomes "4".
                case R.id.action_select_all:
                    RecyclerViewAdapterWithFilter currentAdapter = TextMessageFragment.this.adapter;
                    currentAdapter.clearSelection();
                    int size = (currentAdapter.isWhatsApp() ? currentAdapter.filteredWhatsAppItems : currentAdapter.filteredItems).size();
                    for (int i = 0; i < size; i++) {
                        currentAdapter.selectedPositions.add(Integer.valueOf(i));
                        currentAdapter.notifyItemChanged(i);
                    }
                    TextMessageFragment.this.actionMode.setTitle(String.valueOf(TextMessageFragment.this.adapter.selectedPositions.size()));

                    return true;
                default:
                    return false;
            }
        }

        /**
         * Runs on every way the mode ends: the selection reaching zero, deletion, reload or a back
         * press. It restores the state that onCreateActionMode and onItemLongClick changed.
         */
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            TextMessageFragment.this.adapter.clearSelection();
            TextMessageFragment.this.actionMode = null;
            TextMessageFragment.this.swipeRefreshLayout.setEnabled(true);
        }
    }
}
