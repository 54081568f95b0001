/*
 * Runs the media backup path end to end under Robolectric. Once NotificationListener watches a
 * media folder, a new file there gets a row in the MediaMessages table and a copy in app storage.
 * Deleting the original turns that row to deleted and keeps the copy. One test starts watching
 * through onListenerConnected; the other uses a scoped folder and a first posted notification. The
 * await() helper polls because the observers write from their own threads.
 */
package com.rentarel.li;

import static android.Manifest.permission.READ_MEDIA_AUDIO;
import static android.Manifest.permission.READ_MEDIA_IMAGES;
import static android.Manifest.permission.READ_MEDIA_VIDEO;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.database.DatabaseUtils;
import android.os.Environment;
import android.os.UserHandle;
import android.service.notification.StatusBarNotification;

import com.rentarel.li.Utils.MediaMessagesDatabaseHelper;
import com.rentarel.li.Utils.WhatsAppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MediaBackupTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void whatsAppFileCreatedThenDeletedEndsAsDeletedRowWithItsCopy() throws Exception {
        // Uses the media folder path the observer class reports.
        String media = WhatsAppMediaFolderObserver.getWhatsappMediaFolder();
        NotificationListener listener = startListener(media);
        listener.onListenerConnected();
        File photo = new File(media, "WhatsApp Images/IMG-1.jpg");
        File copy = new File(context.getFilesDir(), "Images/IMG-1.jpg");
        // Writes four bytes, so a copy length of 4 shows the copy is complete.
        Files.write(photo.toPath(), "jpeg".getBytes());
        // Waits for one undeleted image row (type 2) and a full copy.
        await(() -> rows("media_file_type = 2 AND deleted = 0") == 1 && copy.length() == 4);
        photo.delete();
        // Deleting the original marks the same row deleted instead of adding a new one.
        await(() -> rows("media_file_type = 2 AND deleted = 1") == 1);
        listener.onDestroy();
        // The copy outlives the original and keeps its bytes.
        assertArrayEquals("jpeg".getBytes(), Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void firstNotificationWatchesTheScopedFolderAndADeleteMarksOnlyThatFolder() throws Exception {
        String media = Environment.getExternalStorageDirectory() + "/Android/media/com.whatsapp/WhatsApp/Media";
        NotificationListener listener = startListener(media);
        // A notification from any package, here an unrelated one, starts the watching.
        listener.onNotificationPosted(new StatusBarNotification("com.example", "com.example", 1, null, 0, 0,
                new Notification(), UserHandle.getUserHandleForUid(0), null, 0));
        File audio = new File(media, "WhatsApp Audio/a.opus");
        // The .nomedia file must not add a row, so the two opus files are the only rows expected.
        Files.write(new File(media, "WhatsApp Voice Notes/.nomedia").toPath(), new byte[0]);
        Files.write(new File(media, "WhatsApp Voice Notes/a.opus").toPath(), "voice".getBytes());
        Files.write(audio.toPath(), "song".getBytes());
        File voice = new File(context.getFilesDir(), "Voice Notes/a.opus");
        // The voice-note copy is complete once it holds all five bytes of "voice".
        await(() -> rows("deleted = 0") == 2 && voice.length() == 5);
        // Deleting the audio file marks only its type 4 row. The voice note, type 1, stays
        // undeleted and the total stays 2.
        audio.delete();
        await(() -> rows("media_file_type = 4 AND deleted = 1") == 1);
        listener.onDestroy();
        assertEquals(2, rows(null));
        assertEquals(1, rows("media_file_type = 1 AND deleted = 0"));
    }

    // Robolectric runs each FileObserver on its own thread (Android on one): the database is
    // made first, else two first events may both create its table.
    private NotificationListener startListener(String media) {
        new MediaMessagesDatabaseHelper(context).close();
        shadowOf(context).grantPermissions(READ_MEDIA_IMAGES, READ_MEDIA_VIDEO, READ_MEDIA_AUDIO);
        // Creates every watched subfolder before the service starts, so the observers have
        // directories to attach to.
        for (String folder : WhatsAppUtils.WA_FOLDERS) {
            new File(media, folder).mkdirs();
        }
        return Robolectric.setupService(NotificationListener.class);
    }

    /**
     * Counts MediaMessages rows matching the where clause, or all rows when it is null. A fresh
     * helper each time sees the observer's latest writes.
     */
    private long rows(String where) {
        MediaMessagesDatabaseHelper db = new MediaMessagesDatabaseHelper(context);
        long count = DatabaseUtils.queryNumEntries(db.db, "MediaMessages", where);
        db.close();
        return count;
    }

    // The observer works on its own thread: polls for up to 5 s.
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Stops as soon as the condition holds; the check after the loop fails the test if it
        // never did.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }
}
