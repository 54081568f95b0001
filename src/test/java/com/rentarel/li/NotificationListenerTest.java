/*
 * Feeds StatusBarNotifications straight into NotificationListener.onNotificationPosted and checks
 * what gets stored. WhatsApp notifications go to per-chat tables through
 * TextMessageDatabaseHelper. Other monitored apps get one row per notification through
 * NotificationDatabaseHelper. Deleted-message notices raise an alert that opens the chat. A
 * package counts as monitored once monitor has created its table, and setUp does this for WhatsApp
 * before the service starts.
 */
package com.rentarel.li;

import static android.app.Notification.EXTRA_BIG_TEXT;
import static android.app.Notification.EXTRA_SUB_TEXT;
import static android.app.Notification.EXTRA_TEXT;
import static android.app.Notification.EXTRA_TEXT_LINES;
import static android.app.Notification.EXTRA_TITLE;
import static android.app.Notification.EXTRA_TITLE_BIG;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import androidx.recyclerview.widget.RecyclerView;

import com.rentarel.li.Adapters.MediaMessageEntry;
import com.rentarel.li.Utils.NotificationDatabaseHelper;
import com.rentarel.li.Utils.TextMessageDatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class NotificationListenerTest {
    /**
     * A non-WhatsApp package; tests call monitor for it themselves.
     */
    private static final String MAIL = "com.example.mail";
    private Context context;
    private NotificationListener service;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        monitor("com.whatsapp");
        // Monitoring is set up before the service is created, so the service starts with WhatsApp
        // already monitored.
        service = Robolectric.setupService(NotificationListener.class);
    }

    /**
     * Creating the package's table is what makes the listener store its notifications.
     */
    private void monitor(String pkg) {
        NotificationDatabaseHelper db = new NotificationDatabaseHelper(context);
        db.createTable(pkg);
        db.close();
    }

    // A notification with the given extras set as WhatsApp and other apps put them.
    private Notification note(String... keysAndValues) {
        // Arguments come as key/value pairs stored as String extras; an odd count throws on the
        // missing value.
        Notification n = new Notification.Builder(context, "any").build();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            n.extras.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        return n;
    }

    private void post(String pkg, Notification n) {
        // Uses id 1, a null tag, uid and pid 0 and the current time as post time, with the package
        // given as both package and op package.
        service.onNotificationPosted(new StatusBarNotification(pkg, pkg, 1, null, 0, 0, n,
                Process.myUserHandle(), null, System.currentTimeMillis()));
    }

    private void whatsApp(String title, String text, String... lines) {
        Notification n = note(EXTRA_TITLE, title, EXTRA_TEXT, text);
        // The text lines extra is set only when lines are given, as in WhatsApp's multi-message
        // form.
        if (lines.length > 0) {
            n.extras.putCharSequenceArray(EXTRA_TEXT_LINES, lines);
        }
        post("com.whatsapp", n);
    }

    private static String texts(List<NotificationMessage> rows) {
        // Rows are joined as "author: content" separated by "|"; an empty list gives "".
        List<String> res = new ArrayList<>();
        for (NotificationMessage m : rows) {
            res.add(m.author + ": " + m.content);
        }
        return String.join("|", res);
    }

    @Test
    public void whatsAppMessagesAreStoredInTheirChats() {
        whatsApp("Bob", "hi there");
        whatsApp("Ann @ Team", "hello all");
        // With text lines, the lines are stored rather than the summary text; posting the same
        // lines twice adds nothing.
        whatsApp("Carl", "2 new messages", "one", "two");
        whatsApp("Carl", "2 new messages", "one", "two");

        TextMessageDatabaseHelper db = new TextMessageDatabaseHelper(context);
        assertEquals("Bob: hi there", texts(db.getMessages("Bob")));
        assertTrue(Math.abs(db.getMessages("Bob").get(0).date.getTime() - System.currentTimeMillis()) < 60000);
        // The part after " @ " in a title names the chat table, so Ann's group message lands in
        // Team.
        assertEquals("Team: Ann: hello all", texts(db.getMessages("Team")));
        assertEquals("Carl: one|Carl: two", texts(db.getMessages("Carl")));
        assertEquals(3, db.getChatTableNames().size());
    }

    @Test
    public void deletedNoticeAlertsFlagsTheMessageAndOpensTheChat() throws Exception {
        // Nothing of Eve's chat is stored: no alert and no row.
        whatsApp("Eve", "This message was deleted");
        whatsApp("Bob", "hi there");
        // The pause gives "see you" a later time than "hi there", so it is clearly Bob's latest
        // message when the notice arrives.
        Thread.sleep(5);
        whatsApp("Bob", "see you");
        // The notice itself is not stored; it flags the latest stored message and raises one
        // alert.
        whatsApp("Bob", "This message was deleted");

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> alerts = shadowOf(nm).getAllNotifications();
        assertEquals(1, alerts.size());
        Notification alert = alerts.get(0);
        assertEquals("com.rentarel.li.channel_alert", alert.getChannelId());
        assertEquals("Bob deleted a message", alert.extras.getCharSequence(EXTRA_TITLE).toString());
        assertEquals("see you", alert.extras.getCharSequence(EXTRA_TEXT).toString());

        TextMessageDatabaseHelper db = new TextMessageDatabaseHelper(context);
        assertEquals("Bob: hi there|Bob: see you", texts(db.getMessages("Bob")));
        assertEquals("Bob: see you", texts(db.getDeletedMessages("Bob")));
        assertEquals(1, db.getChatTableNames().size());

        // Android refuses a PendingIntent without a mutability flag from target SDK 31 on;
        // Robolectric's getActivity does not check it.
        assertTrue((shadowOf(alert.contentIntent).getFlags() & PendingIntent.FLAG_IMMUTABLE) != 0);
        // The alert's saved intent opens Bob's chat, holding two messages; the only-deleted filter
        // leaves the flagged one.
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
                shadowOf(alert.contentIntent).getSavedIntent()).setup().get();
        assertEquals("Bob", chat.getTitle().toString());
        RecyclerView list = chat.findViewById(R.id.recycler_view);
        assertEquals(2, list.getAdapter().getItemCount());
        shadowOf(chat).clickMenuItem(R.id.action_only_deleted);
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void otherAppNotificationIsStoredAsOneRow() {
        monitor(MAIL);
        // For another app the title becomes the name, the subtext is kept in the mimeType field,
        // and the big text is preferred over the text.
        Notification n = note(EXTRA_TITLE, "Inbox", EXTRA_TITLE_BIG, "Inbox", EXTRA_SUB_TEXT, "me@example.com",
                EXTRA_TEXT, "New mail", EXTRA_BIG_TEXT, "New mail from Zoe: lunch?");
        n.extras.putCharSequenceArray(EXTRA_TEXT_LINES, new CharSequence[]{"l1", "", "l2"});
        post(MAIL, n);

        List<MediaMessageEntry> rows = new NotificationDatabaseHelper(context).getNotifications(MAIL);
        assertEquals(1, rows.size());
        assertEquals("Inbox", rows.get(0).name);
        assertEquals("me@example.com", rows.get(0).mimeType);
        // The text lines follow the big text, one per line, with the empty line kept.
        assertEquals("New mail from Zoe: lunch?\nl1\n\nl2", rows.get(0).description);
    }

    @Test
    public void whatsAppTitleFormsAndFallbacks() {
        // The older "Group (n messages): Author" title also maps to the group's chat.
        whatsApp("Team (2 messages): Ann", "old form");
        // The directional marks around the number are removed from the chat name.
        whatsApp("\u202A+1 555\u202C", "marks around a number");
        // The big text is preferred over the short text.
        Notification big = note(EXTRA_TITLE, "Dan", EXTRA_TEXT, "short", EXTRA_BIG_TEXT, "the whole text");
        post("com.whatsapp", big);
        // A summary titled "WhatsApp" is not a chat and is not stored, so three tables remain.
        whatsApp("WhatsApp", "3 messages from 2 chats");

        TextMessageDatabaseHelper db = new TextMessageDatabaseHelper(context);
        assertEquals("Team: Ann: old form", texts(db.getMessages("Team")));
        assertEquals("+1 555: marks around a number", texts(db.getMessages("+1 555")));
        assertEquals("Dan: the whole text", texts(db.getMessages("Dan")));
        assertEquals(3, db.getChatTableNames().size());
    }

    @Test
    public void newTextLinesBeyondTheStoredOnesAreAdded() {
        // Each post repeats lines already stored; only lines after the last stored one are
        // appended. The third post shows "two, three, four", and only "four" is new.
        whatsApp("Carl", "2 new messages", "one", "two");
        whatsApp("Carl", "3 new messages", "one", "two", "three");
        // The lines shown have moved on by one.
        whatsApp("Carl", "4 new messages", "two", "three", "four");
        assertEquals("Carl: one|Carl: two|Carl: three|Carl: four",
                texts(new TextMessageDatabaseHelper(context).getMessages("Carl")));
    }

    @Test
    public void deletedNoticeFollowsTheLocaleTable() {
        // The default locale is restored in finally so later tests are unaffected.
        Locale saved = Locale.getDefault();
        try {
            whatsApp("Bob", "hi");
            // Before the locale changes, the German text is not taken as a notice: it is stored as
            // a message and nothing is flagged.
            whatsApp("Bob", "Diese Nachricht wurde gelöscht");
            // de_DE has no row of its own: the "de" row matches by language.
            Locale.setDefault(Locale.GERMANY);
            whatsApp("Ann @ Team", "hallo");
            // The "for everyone" wording also counts as a notice under German.
            whatsApp("Ann @ Team", "Diese Nachricht wurde für alle gelöscht");
            // The exact pt_BR row wins over the later pt_PT row of the same language.
            Locale.setDefault(new Locale("pt", "BR"));
            whatsApp("Rui", "olá");
            // Under pt_BR this wording is the notice, so Rui's only message is flagged and the
            // notice is not stored.
            whatsApp("Rui", "Esta mensagem foi apagada");
        } finally {
            Locale.setDefault(saved);
        }

        TextMessageDatabaseHelper db = new TextMessageDatabaseHelper(context);
        assertEquals("Bob: hi|Bob: Diese Nachricht wurde gelöscht", texts(db.getMessages("Bob")));
        assertEquals("", texts(db.getDeletedMessages("Bob")));
        assertEquals("Team: Ann: hallo", texts(db.getMessages("Team")));
        assertEquals("Team: Ann: hallo", texts(db.getDeletedMessages("Team")));
        assertEquals("Rui: olá", texts(db.getDeletedMessages("Rui")));
        assertEquals(1, db.getMessages("Rui").size());
    }

    @Test
    public void otherAppRepeatsWithin2sOngoingAndUnmonitoredAreNotStored() {
        monitor(MAIL);
        // An identical title and text within 2 s of the stored row is dropped as a repeat.
        post(MAIL, note(EXTRA_TITLE, "Zoe", EXTRA_TEXT, "lunch?"));
        post(MAIL, note(EXTRA_TITLE, "Zoe", EXTRA_TEXT, "lunch?"));
        NotificationDatabaseHelper db = new NotificationDatabaseHelper(context);
        assertEquals(1, db.getNotifications(MAIL).size());

        // Backdating every row by 2.5 s puts them outside the 2 s window, so the same notification
        // is stored again, and so is the different text.
        ContentValues older = new ContentValues();
        older.put("time", db.dateFormat.format(new Date(System.currentTimeMillis() - 2500)));
        db.db.update(NotificationDatabaseHelper.getTableName(MAIL), older, null, null);
        post(MAIL, note(EXTRA_TITLE, "Zoe", EXTRA_TEXT, "lunch?"));
        post(MAIL, note(EXTRA_TITLE, "Zoe", EXTRA_TEXT, "at noon"));
        assertEquals(3, db.getNotifications(MAIL).size());

        Notification ongoing = note(EXTRA_TITLE, "Music", EXTRA_TEXT, "playing");
        ongoing.flags |= Notification.FLAG_ONGOING_EVENT;
        // Ongoing notifications are skipped, and so are notifications from an unmonitored package,
        // which also gets no table.
        post(MAIL, ongoing);
        post("com.example.chat", note(EXTRA_TITLE, "Zoe", EXTRA_TEXT, "hi"));
        assertEquals(3, db.getNotifications(MAIL).size());
        assertFalse(db.getApplicableTables().contains("com.example.chat"));
    }
}
