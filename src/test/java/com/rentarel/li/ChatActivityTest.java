/*
 * Checks with Robolectric that the chat screen, opened with a chat name extra, lists only that
 * chat's saved messages, oldest first. It also checks that rows marked deleted get a tint, and
 * that a menu action switches between deleted-only and full views. Messages are written through
 * the text-message database helper before the activity is built, so setup finds them. Without the
 * extra the screen finishes at once.
 */
package com.rentarel.li;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.Menu;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.rentarel.li.Utils.TextMessageDatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
    // Message text and background colour of each row.
    private static List<String> rows(ChatActivity activity) {
        // Reads only the children the RecyclerView has laid out, so every row must fit on screen.
        // Each entry joins the text and the background colour in hex, so a row whose colour is 0
        // reads as "Hi 0".
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.message_text)).getText() + " "
                    + Integer.toHexString(((ColorDrawable) list.getChildAt(i).getBackground()).getColor()));
        }
        return rows;
    }

    @Test
    public void chatListsItsMessagesOldestFirstAndOnlyDeletedToggles() {
        Context ctx = RuntimeEnvironment.getApplication();
        // One minute in the past, with the messages one second apart, so the expected order is
        // fixed by their times.
        long t0 = System.currentTimeMillis() - 60000;
        ArrayList<NotificationMessage> messages = new ArrayList<>();
        messages.add(new NotificationMessage("Alice", "Hi", t0));
        messages.add(new NotificationMessage("Alice", "How are you?", t0 + 1000));
        messages.add(new NotificationMessage("Alice", "Bye", t0 + 2000));
        messages.add(new NotificationMessage("Bob", "Lunch?", t0 + 3000));
        TextMessageDatabaseHelper db = new TextMessageDatabaseHelper(ctx);
        // The last message belongs to another chat and must not appear in this one.
        db.saveMessages(messages);
        ContentValues deleted = new ContentValues();
        deleted.put("deleted", 1);
        // Sets the deleted column straight in this chat's table, matching the row by its content.
        db.sqliteObj.update(TextMessageDatabaseHelper.formatChatTableName("Alice"), deleted, "content = ?", new String[]{"How are you?"});
        db.close();

        ChatActivity activity = Robolectric.buildActivity(ChatActivity.class,
                new Intent(ctx, ChatActivity.class).putExtra("chatName", "Alice")).setup().get();
        // Runs queued main-thread work such as list loading before any rows are read.
        shadowOf(Looper.getMainLooper()).idle();
        // Expected tint of deleted rows, in the same hex form that rows() produces.
        String red = Integer.toHexString(ContextCompat.getColor(ctx, R.color.colorDeletedMessage));
        assertEquals("Alice", activity.getTitle().toString());
        List<String> all = Arrays.asList("Hi 0", "How are you? " + red, "Bye 0");
        assertEquals(all, rows(activity));

        Menu menu = ((Toolbar) activity.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
        // The first press narrows the list to the one deleted message.
        menu.performIdentifierAction(R.id.action_only_deleted, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("How are you? " + red), rows(activity));
        // A second press of the same action brings back the full list.
        menu.performIdentifierAction(R.id.action_only_deleted, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(all, rows(activity));
    }

    @Test
    public void withNoChatNameItCloses() {
        // With no intent extras, the activity must finish during setup.
        ChatActivity activity = Robolectric.buildActivity(ChatActivity.class).setup().get();
        assertTrue(activity.isFinishing());
    }
}
