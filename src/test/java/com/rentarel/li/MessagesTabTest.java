/*
 * Robolectric tests of MainActivity's TextMessageFragment tab. For WhatsApp the tab lists one row
 * per stored chat, showing its latest message, with taps opening ChatActivity. For any other app
 * it lists raw notification rows that cannot be opened. storeChats writes chats through
 * TextMessageDatabaseHelper. start sets the preferences and NotificationDatabaseHelper tables that
 * pick the tab's app, then launches and idles. The helpers read rows, backgrounds and action-mode
 * titles back as strings and ints so selection and deletion can be checked.
 */
package com.rentarel.li;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;

import androidx.appcompat.widget.ActionBarContextView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.rentarel.li.Adapters.MediaMessageEntry;
import com.rentarel.li.Fragments.TextMessageFragment;
import com.rentarel.li.Utils.NotificationDatabaseHelper;
import com.rentarel.li.Utils.TextMessageDatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * The h800dp qualifier gives a screen tall enough for every row to be attached, because rows() and
 * getChildAt see only laid-out children.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class MessagesTabTest {
    /**
     * Any package other than com.whatsapp makes the tab show raw notification rows instead of
     * chats.
     */
    private static final String OTHER_APP = "org.telegram.messenger";
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * An hour in the past; messages differ by whole seconds from it, so their order is fixed by
     * the offsets.
     */
    private final long t0 = System.currentTimeMillis() - 3600000;

    // Saved as one capture; the tables are made in the order Carol, Alice, Bob.
    private void storeChats() {
        // Alice's newest message is "Bye" at t0+60000, Bob's is at t0+50000 and Carol's at
        // t0+30000, so newest first gives Alice, Bob, Carol, even though Carol is stored first.
        ArrayList<NotificationMessage> messages = new ArrayList<>();
        messages.add(new NotificationMessage("Carol @ Team", "See you", t0 + 30000));
        messages.add(new NotificationMessage("Alice", "Hi", t0));
        messages.add(new NotificationMessage("Bob", "Lunch?", t0 + 50000));
        messages.add(new NotificationMessage("Alice", "Bye", t0 + 60000));
        TextMessageDatabaseHelper db = new TextMessageDatabaseHelper(ctx);
        db.saveMessages(messages);
        db.close();
    }

    private MainActivity start(String app) {
        // first_run=false skips the first-run flow, and last_session_app chooses which app the tab
        // shows.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("first_run", false)
                .putString("last_session_app", app).apply();
        // Each created table marks its package as monitored; com.whatsapp is always included
        // alongside the chosen app.
        NotificationDatabaseHelper db = new NotificationDatabaseHelper(ctx);
        db.createTable("com.whatsapp");
        db.createTable(app);
        db.close();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Loading is posted to the main looper; the rows only exist after idling.
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View tab(MainActivity activity) {
        // Returns the first TextMessageFragment's view, or null when none is attached.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof TextMessageFragment) {
                return fragment.getView();
            }
        }
        return null;
    }

    private static List<String> rows(RecyclerView list) {
        // Each row is rendered as "author: message", in layout order.
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((android.widget.TextView) row.findViewById(R.id.author)).getText() + ": "
                    + ((android.widget.TextView) row.findViewById(R.id.message_text)).getText());
        }
        return rows;
    }

    private static int background(View row) {
        // Assumes the row's background is a ColorDrawable; an unselected row reads as 0.
        return ((ColorDrawable) row.getBackground()).getColor();
    }

    // Taps the view showing this text, as a user taps a menu item.
    private static void tap(View parent, String text) {
        ArrayList<View> found = new ArrayList<>();
        parent.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Takes the first view found with the text; idling afterwards lets the click's posted work
        // finish.
        found.get(0).performClick();
        idle();
    }

    @Test
    public void chatsShowTheirLastMessageNewestFirstAndTapOpensTheChat() {
        storeChats();
        // A chat table without rows is left out of the list.
        new TextMessageDatabaseHelper(ctx).sqliteObj.execSQL("create table chat_Empty (_id integer primary key, author text not null, content text not null, received_at text not null, deleted integer not null)");
        MainActivity activity = start("com.whatsapp");
        RecyclerView list = tab(activity).findViewById(R.id.recycler_view);
        // See storeChats for why this order results; chat_Empty adds no row.
        assertEquals(Arrays.asList("Alice: Bye", "Bob: Lunch?", "Carol @ Team: See you"), rows(list));

        // Child 2 is Carol's row; the full title, group part included, is passed as chatName.
        list.getChildAt(2).performClick();
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("Carol @ Team", chat.getStringExtra("chatName"));

        // Notification access is off: the panel's button opens its settings.
        assertEquals(View.VISIBLE, tab(activity).findViewById(R.id.top_panel_view).getVisibility());
        // No listener is registered in secure settings here, so notification access is off and the
        // panel shows.
        tab(activity).findViewById(R.id.top_panel_button).performClick();
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void longPressSelectsThenSelectAllAndDeleteDropTheChatsAfterAsking() {
        storeChats();
        MainActivity activity = start("com.whatsapp");
        RecyclerView list = tab(activity).findViewById(R.id.recycler_view);
        int selected = ContextCompat.getColor(ctx, R.color.colorSelected);

        // Long press on Bob's row starts action mode; the idle lets the action bar appear, and its
        // title is the number of selected chats.
        list.getChildAt(1).performLongClick();
        idle();
        ActionBarContextView bar = activity.findViewById(androidx.appcompat.R.id.action_mode_bar);
        assertTrue(bar.isShown());
        assertEquals("1", bar.getTitle().toString());
        // Only the pressed row turns colorSelected; the others stay transparent.
        assertEquals(0, background(list.getChildAt(0)));
        assertEquals(selected, background(list.getChildAt(1)));

        tap(bar, ctx.getString(R.string.select_all));
        assertEquals("3", bar.getTitle().toString());
        for (int i = 0; i < 3; i++) {
            assertEquals(selected, background(list.getChildAt(i)));
        }

        // Delete first asks, listing the selected chat names one per line in list order; the three
        // tables still exist until the positive button is pressed.
        tap(bar, ctx.getString(R.string.delete));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Alice\nBob\nCarol @ Team", shadowOf(dialog).getMessage().toString());
        TextMessageDatabaseHelper db = new TextMessageDatabaseHelper(ctx);
        assertEquals(3, db.getChatTableNames().size());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming drops every chat table, closes action mode and, with nothing left, shows the
        // placeholder.
        assertEquals(0, db.getChatTableNames().size());
        db.close();
        assertFalse(bar.isShown());
        assertEquals(View.VISIBLE, tab(activity).findViewById(R.id.placeholder_view).getVisibility());
    }

    @Test
    public void anotherAppListsItsNotificationsAndDeletesTheSelectedRowAtOnce() {
        // Rows are inserted directly, with times formatted by the helper's own dateFormat and a
        // minute apart, so the tab reads them as it would read real notifications.
        NotificationDatabaseHelper db = new NotificationDatabaseHelper(ctx);
        db.createTable(OTHER_APP);
        for (int i = 0; i < 3; i++) {
            ContentValues values = new ContentValues();
            values.put("app", OTHER_APP);
            values.put("title", "Tg " + i);
            values.put("subtext", "news");
            values.put("content", "text " + i);
            values.put("time", db.dateFormat.format(new Date(t0 + i * 60000)));
            db.db.insert(NotificationDatabaseHelper.getTableName(OTHER_APP), null, values);
        }
        MainActivity activity = start(OTHER_APP);
        RecyclerView list = tab(activity).findViewById(R.id.recycler_view);
        // Newest first, with the subtext in parentheses after the title.
        assertEquals(Arrays.asList("Tg 2 (news): text 2", "Tg 1 (news): text 1", "Tg 0 (news): text 0"), rows(list));
        list.getChildAt(0).performClick();
        // Notification rows open nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // For another app, delete removes the selected row at once without a dialog, from both the
        // table and the list.
        list.getChildAt(1).performLongClick();
        idle();
        tap(activity.findViewById(androidx.appcompat.R.id.action_mode_bar), ctx.getString(R.string.delete));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        List<String> stored = new ArrayList<>();
        for (MediaMessageEntry entry : db.getNotifications(OTHER_APP)) {
            stored.add(entry.name);
        }
        db.close();
        assertEquals(Arrays.asList("Tg 2", "Tg 0"), stored);
        assertEquals(Arrays.asList("Tg 2 (news): text 2", "Tg 0 (news): text 0"), rows(list));
    }

    @Test
    public void withAccessOnAnEmptyListShowsThePlaceholderUntilPullToRefresh() throws Exception {
        // Listing the listener component in enabled_notification_listeners turns access on, so the
        // panel is hidden.
        Settings.Secure.putString(ctx.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(ctx, NotificationListener.class).flattenToString());
        MainActivity activity = start("com.whatsapp");
        View tab = tab(activity);
        assertEquals(View.GONE, tab.findViewById(R.id.top_panel_view).getVisibility());
        assertEquals(View.VISIBLE, tab.findViewById(R.id.placeholder_view).getVisibility());

        // Chats are stored after the tab has loaded, so they appear only once a refresh reloads
        // the list.
        storeChats();
        // A pull ends in the spinner's animation, which calls this listener; no animation runs here.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(tab.findViewById(R.id.swipeToRefresh))).onRefresh();
        idle();
        assertEquals(View.GONE, tab.findViewById(R.id.placeholder_view).getVisibility());
        assertEquals(3, rows((RecyclerView) tab.findViewById(R.id.recycler_view)).size());

        // The toolbar's help item opens a dialog with the text-message help message.
        tap(activity.findViewById(R.id.toolbar), ctx.getString(R.string.help));
        assertEquals(ctx.getString(R.string.dialog_help_message_textmessages),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
