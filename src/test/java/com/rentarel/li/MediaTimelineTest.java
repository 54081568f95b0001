/*
 * Tests MainActivity's deleted-media tab, whose rows come from the MediaMessages table and are
 * grouped under day headers, newest first. Each row's media type decides its layout and what a tap
 * does: a thumbnail opens the viewer, an audio row plays with a seek bar, and a document opens
 * through a content URI. Other tests cover long-press share and permanent removal, clear-all,
 * help, and a top panel that asks first for media permission and then for a folder grant.
 * deleted() seeds a copy and a row, and openTab() launches the activity onto the tab.
 */
package com.rentarel.li;

import static android.Manifest.permission.READ_MEDIA_AUDIO;
import static android.Manifest.permission.READ_MEDIA_IMAGES;
import static android.Manifest.permission.READ_MEDIA_VIDEO;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.rentarel.li.Adapters.AudioMessageAdapter;
import com.rentarel.li.Fragments.MediaMessageTimelineFragment;
import com.rentarel.li.Utils.MediaMessagesDatabaseHelper;
import com.rentarel.li.Utils.NotificationDatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Map;

import xyz.sangcomz.stickytimelineview.TimeLineRecyclerView;

/**
 * The very tall screen lets every seeded row be laid out as a child, which the index-based lookups
 * below rely on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class MediaTimelineTest {
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Set by openTab(): the running activity, the timeline fragment and its list.
     */
    private ActivityController<MainActivity> controller;
    private MediaMessageTimelineFragment fragment;
    private RecyclerView list;

    // FileProvider caches its roots statically; each test has its own files folder.
    @Before
    public void forgetFileProviderRoots() throws Exception {
        // Reflection reaches the private static map; clearing it makes the next lookup rebuild
        // roots from this test's folder.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @Test
    public void tabShowsDeletedMediaUnderItsDayHeader() throws Exception {
        // An image sent on 5 March at 10:00.
        deleted("IMG-1.jpg", 2, 5, 10);
        // A newer row whose copy is gone leaves the list and the table.
        deleted("IMG-2.jpg", 2, 5, 11);
        copy("IMG-2.jpg", 2).delete();
        openTab();
        // The stale row is gone from the table too, not only from the list.
        assertEquals(1, list.getChildCount());
        assertEquals(1, rows());
        assertEquals("IMG-1.jpg", name(0));
        // The first row sits below its header, so its top equals the section height.
        assertEquals(((TimeLineRecyclerView) list).recyclerViewAttributes.sectionHeight, list.getChildAt(0).getTop());
        // The header shows only day and month name.
        assertEquals("5 March", ((AudioMessageAdapter) list.getAdapter()).getSectionHeader(0).title);
    }

    @Test
    public void daysNewestFirstWithAHeaderAtEachDayStart() throws Exception {
        // Seeds 4 March 10:00, 5 March 9:00 and 4 March 23:00. Newest first, that gives DOC, then
        // PTT, then IMG.
        deleted("IMG-1.jpg", 2, 4, 10);
        deleted("DOC-1.pdf", 5, 5, 9);
        deleted("PTT-1.opus", 1, 4, 23);
        openTab();
        AudioMessageAdapter adapter = (AudioMessageAdapter) list.getAdapter();
        String shown = "";
        for (int i = 0; i < 3; i++) {
            // Every row reports its day's title, but only the first row of a day gets header room.
            // At Robolectric's default density one dp is one pixel, so the room reads 36.
            shown += name(i) + " " + adapter.getSectionHeader(i).title + " " + list.getLayoutManager().getTopDecorationHeight(list.getChildAt(i)) + ", ";
        }
        // Each day's first row has the 36 dp header room above it.
        assertEquals("DOC-1.pdf 5 March 36, PTT-1.opus 4 March 36, IMG-1.jpg 4 March 0, ", shown);
    }

    @Test
    public void typeDecidesRowKindAndWhatATapDoes() throws Exception {
        // Names are indexed by type minus one. Hours run 20 minus type, so type 1 is newest at
        // 19:00 and row i holds type i+1.
        String[] names = {"v.opus", "i.jpg", "m.mp4", "a.mp3", "d.pdf", "g.mp4", "s.webp"};
        for (int type = 1; type <= 7; type++) {
            deleted(names[type - 1], type, 5, 20 - type);
        }
        ArrayList<MediaPlayer> players = new ArrayList<>();
        // Records every MediaPlayer created, so the one that starts playing can be found later.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        openTab();
        String kinds = "";
        for (int i = 0; i < 7; i++) {
            View row = list.getChildAt(i);
            // A row with an image view counts as a thumbnail; otherwise a seek bar marks audio;
            // anything else is a document.
            kinds += name(i) + (row.findViewById(R.id.image) != null ? ":thumb "
                    : row.findViewById(R.id.seek_bar) != null ? ":audio " : ":doc ");
        }
        assertEquals("v.opus:audio i.jpg:thumb m.mp4:thumb a.mp3:audio d.pdf:doc g.mp4:thumb s.webp:thumb ", kinds);
        String overlays = "";
        // Rows 1, 2, 5 and 6 hold types 2, 3, 6 and 7. Only types 3 and 6 show an overlay, a play
        // icon and a gif icon.
        for (int i : new int[]{1, 2, 5, 6}) {
            ImageView overlay = list.getChildAt(i).findViewById(R.id.icon_play);
            overlays += overlay.getVisibility() == View.VISIBLE && overlay.getDrawable() != null ? context.getResources()
                    .getResourceEntryName(shadowOf(overlay.getDrawable()).getCreatedFromResId()) + " " : "none ";
        }
        assertEquals("none ic_play_grey ic_gif none ", overlays);

        // Tapping the type 7 thumbnail opens the viewer with the path of its copy.
        list.getChildAt(6).findViewById(R.id.image).performClick();
        Intent viewer = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(MediaViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(copy("s.webp", 7).getPath(), viewer.getStringExtra("path"));

        View voice = list.getChildAt(0);
        View play = voice.findViewById(R.id.img_play);
        play.performClick();
        MediaPlayer playing = null;
        for (MediaPlayer player : players) {
            // Keeps the last player that reports it is playing.
            playing = player.isPlaying() ? player : playing;
        }
        assertEquals(DataSource.toDataSource(copy("v.opus", 1).getPath()), shadowOf(playing).getDataSource());
        SeekBar bar = voice.findViewById(R.id.seek_bar);
        // The bar's maximum equals the 30000 ms duration registered in deleted().
        assertEquals(30000, bar.getMax());
        // One D-pad right step moves the bar by SeekBar's default key increment of max/20: 30000 /
        // 20 = 1500. The bar's listener seeks the player to that point.
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1500, playing.getCurrentPosition());
        // A second tap on the same button pauses playback.
        play.performClick();
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(playing).getState());

        // Row 4 is the PDF; with no app to view it, a toast names its MIME type.
        list.getChildAt(4).performClick();
        assertEquals("No app available to open: application/pdf", ShadowToast.getTextOfLatestToast());
        ComponentName pdfApp = new ComponentName("com.example.pdf", "com.example.pdf.Viewer");
        // Registers a viewer activity with a matching view filter, so the next tap finds a target.
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(pdfApp);
        IntentFilter filter = IntentFilter.create(Intent.ACTION_VIEW, "application/pdf");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(pdfApp, filter);
        list.getChildAt(4).performClick();
        Intent open = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The data is a FileProvider URI under the app's authority, pointing at the copy in the
        // Documents folder.
        assertEquals("content://com.rentarel.li/files/Documents/d.pdf", open.getDataString());
        assertEquals("application/pdf", open.getType());

        // A newly deleted file reloads the list on return, which frees the old rows' players.
        deleted("n.jpg", 2, 6, 1);
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // END state shows the old player was released.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(playing).getState());
    }

    @Test
    public void longPressSharesOrRemovesForGood() throws Exception {
        deleted("IMG-1.jpg", 2, 5, 10);
        deleted("DOC-1.pdf", 5, 4, 10);
        openTab();
        // The long-press dialog's item 0 shares the file.
        list.getChildAt(0).findViewById(R.id.image).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // The share intent is wrapped in a chooser, and its stream is the copy's content URI.
        Intent share = shadowOf(controller.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse("content://com.rentarel.li/files/Images/IMG-1.jpg"), share.getParcelableExtra(Intent.EXTRA_STREAM));

        list.getChildAt(0).findViewById(R.id.image).performLongClick();
        // Item 1 removes the copy for good; the list reloads on the next resume.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(copy("IMG-1.jpg", 2).exists());
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getChildCount());
        assertEquals("DOC-1.pdf", name(0));
        // The remaining document row now opens its own day section.
        assertTrue(((AudioMessageAdapter) list.getAdapter()).isSection(0));
        assertEquals(1, rows());
    }

    @Test
    public void clearAllEmptiesListTableAndCopiesAndHelpShowsItsDialog() throws Exception {
        deleted("IMG-1.jpg", 2, 5, 10);
        deleted("PTT-1.opus", 1, 4, 10);
        openTab();
        Menu menu = ((Toolbar) controller.get().findViewById(R.id.toolbar)).getMenu();
        menu.performIdentifierAction(R.id.action_help, 0);
        assertEquals(context.getString(R.string.dialog_help_message_mediamessages),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // Clear all empties the adapter, shows the placeholder, and deletes both the rows and the
        // copies.
        menu.performIdentifierAction(R.id.action_clear_all, 0);
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.placeholder_view).getVisibility());
        assertEquals(0, rows());
        assertFalse(copy("IMG-1.jpg", 2).exists() || copy("PTT-1.opus", 1).exists());
    }

    @Test
    public void topPanelAsksForMediaPermissionThenFolderAndHidesWhenBothGranted() throws Exception {
        openTab();
        MainActivity activity = controller.get();
        View panel = fragment.getView().findViewById(R.id.top_panel_view);
        View button = fragment.getView().findViewById(R.id.top_panel_button);
        // The panel shows while media permission is missing.
        assertEquals(View.VISIBLE, panel.getVisibility());
        button.performClick();
        String[] media = {READ_MEDIA_IMAGES, READ_MEDIA_VIDEO, READ_MEDIA_AUDIO};
        // The first tap asks for the three media read permissions.
        assertArrayEquals(media, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        shadowOf(context).grantPermissions(media);
        controller.pause().resume();
        // With permissions granted, the panel stays up, now asking for a folder.
        assertEquals(View.VISIBLE, panel.getVisibility());
        // Adds a primary emulated volume; the next tap then starts the document-tree picker.
        shadowOf(context.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder("emulated;0",
                Environment.getExternalStorageDirectory(), "Internal", UserHandle.getUserHandleForUid(0), "mounted")
                .setIsPrimary(true).setIsEmulated(true).build());
        button.performClick();
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());

        // Serves queries on the system documents authority, so the granted tree can be read as a
        // folder.
        Robolectric.setupContentProvider(Documents.class, "com.android.externalstorage.documents");
        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AWhatsApp%2FMedia%2F.Statuses");
        // Hands the picker's result back to the activity, carrying the tree URI and a read grant.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(tree).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        controller.pause().resume();
        // With permission and folder both granted, the panel hides.
        assertEquals(View.GONE, panel.getVisibility());
    }

    // The system's documents provider: every document is a readable folder.
    public static class Documents extends ContentProvider {
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            // Returns one row with the folder MIME type, whatever columns were asked for.
            MatrixCursor cursor = new MatrixCursor(columns);
            cursor.addRow(new Object[]{"vnd.android.document/directory"});
            return cursor;
        }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String where, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    /**
     * Path of the app's copy for this name and type, as the database helper works it out.
     */
    private File copy(String name, int type) {
        return new File(MediaMessagesDatabaseHelper.getCopyPath(context, type, name));
    }

    private String name(int row) {
        // Rows show the file name in their author view.
        return ((TextView) list.getChildAt(row).findViewById(R.id.author)).getText().toString();
    }

    private long rows() {
        MediaMessagesDatabaseHelper db = new MediaMessagesDatabaseHelper(context);
        long count = DatabaseUtils.queryNumEntries(db.db, "MediaMessages");
        db.close();
        return count;
    }

    // Stores the app's copy of a deleted media file and its row, sent on March <day> at <hour>.
    private void deleted(String name, int type, int day, int hour) throws Exception {
        // Writes the name's own bytes as content and registers a 30 s duration for the media
        // player shadow. It then saves a deleted row whose file date equals its message date.
        File copy = copy(name, type);
        copy.getParentFile().mkdirs();
        Files.write(copy.toPath(), name.getBytes());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(copy.getPath()), new ShadowMediaPlayer.MediaInfo(30000, 0));
        MediaMessagesDatabaseFormat message = new MediaMessagesDatabaseFormat();
        message.mediaFileName = name;
        message.mediaFileType = type;
        // Months count from zero, so 2 is March; the year and minute are fixed.
        message.messageDate = new GregorianCalendar(2024, 2, day, hour, 0).getTime();
        message.fileDate = message.messageDate;
        message.deleted = true;
        MediaMessagesDatabaseHelper db = new MediaMessagesDatabaseHelper(context);
        db.saveMediaMessage(message);
        db.close();
    }

    // Starts MainActivity for com.whatsapp and turns to its deleted-media tab.
    private void openTab() {
        // Marks a later run with the app as last session, so the main screen opens its tabs.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("first_run", false)
                .putString("last_session_app", "com.whatsapp").apply();
        NotificationDatabaseHelper db = new NotificationDatabaseHelper(context);
        db.createTable("com.whatsapp");
        db.close();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        ((ViewPager) controller.get().findViewById(R.id.container)).setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        // Picks the timeline fragment out of the fragment manager's list.
        for (Fragment f : controller.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof MediaMessageTimelineFragment) {
                fragment = (MediaMessageTimelineFragment) f;
            }
        }
        list = fragment.getView().findViewById(R.id.recycler_view);
    }
}
