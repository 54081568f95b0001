/*
 * Exercises MainActivity's third page, which shows statuses from a granted document tree in one
 * list and saved files from a downloads folder in another. Docs is a ContentProvider registered
 * under test.docs. It maps document ids onto files under a cache folder, so the activity can list
 * and delete through DocumentsContract without a real picker. start seeds preferences, a table,
 * permissions, the folder and the tree grant, then builds the activity and moves the pager to page
 * 2. It also captures the tab view that every helper searches, so each test calls start before any
 * helper.
 */
package com.rentarel.li;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.rentarel.li.Adapters.MediaListAdapter;
import com.rentarel.li.Adapters.MediaListStatusAdapter;
import com.rentarel.li.Utils.NotificationDatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class StatusesTabTest {
    /** A document tree over the folder root, as the system's picker grants one. */
    public static class Docs extends ContentProvider {
        /**
         * The field is static because Robolectric creates the provider instance itself. start
         * assigns it before registering the provider, and query and delete both read it.
         */
        static File root;
        public static final Uri TREE = DocumentsContract.buildTreeDocumentUri("test.docs", "root");

        /**
         * The id root maps to the folder itself and any other id to a child of it, so
         * doc("s1.jpg") resolves to root/s1.jpg.
         */
        static File file(Uri uri) {
            String id = DocumentsContract.getDocumentId(uri);
            return id.equals("root") ? root : new File(root, id);
        }

        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(p);
            File f = file(uri);
            // A children URI yields one row for every entry, dot files such as .nomedia included.
            // Any other URI yields one row for an existing file and none for a missing one, so a
            // deleted document queries as empty.
            for (File g : uri.getPath().endsWith("/children") ? f.listFiles() : f.exists() ? new File[]{f} : new File[0]) {
                // Directories get the directory MIME type, and every file gets image/jpeg whatever
                // its extension, so s2.mp4 is typed as an image. Each row also offers delete.
                c.newRow().add(Document.COLUMN_DOCUMENT_ID, g == root ? "root" : g.getName())
                        .add(Document.COLUMN_MIME_TYPE, g.isDirectory() ? Document.MIME_TYPE_DIR : "image/jpeg")
                        .add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_DELETE);
            }
            return c;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            // Reports one affected row when the backing file is removed and zero when it was
            // missing or could not be removed.
            return file(uri).delete() ? 1 : 0;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Parent folders are made first, so the downloads path can be seeded on fresh storage. The
     * file is returned so a caller can chain setLastModified.
     */
    static File write(File f, String text) throws IOException {
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(text.getBytes());
        }
        return f;
    }

    /**
     * Builds a document URI under the granted tree, so expected list entries can be compared as
     * strings.
     */
    static Uri doc(String name) {
        return DocumentsContract.buildDocumentUriUsingTree(Docs.TREE, name);
    }

    /**
     * ROW holds the statuses from the tree and GRID the saved files; both are looked up only
     * inside tab.
     */
    static final int ROW = R.id.recycler_available_statuses;
    static final int GRID = R.id.recycler_downloaded_statuses;
    final Context context = RuntimeEnvironment.getApplication();
    /**
     * Tests write saved files here before start, so the first load already sees them.
     */
    final File saved = new File(Environment.getExternalStorageDirectory(), "Download/WAMR/WAMR Status");
    ActivityController<MainActivity> controller;
    View tab;

    void start(boolean permitted, boolean granted, String... statuses) throws IOException {
        // first_run is cleared because an unset value makes MainActivity start the tutorial (see
        // TutorialTest). A table is then created for the package stored as last_session_app.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("first_run", false)
                .putString("last_session_app", "com.whatsapp").apply();
        NotificationDatabaseHelper db = new NotificationDatabaseHelper(context);
        db.createTable("com.whatsapp");
        db.close();
        if (permitted) {
            permit();
        }
        // The folder is filled before the provider is registered, so the first query sees every
        // named file.
        Docs.root = new File(context.getCacheDir(), "Statuses");
        Docs.root.mkdirs();
        for (String name : statuses) {
            write(new File(Docs.root, name), name);
        }
        Robolectric.setupContentProvider(Docs.class, "test.docs");
        if (granted) {
            // The tree is stored under key URI in the MYURI preferences; leaving it out models a
            // user who never picked a folder.
            context.getSharedPreferences("MYURI", 0).edit().putString("URI", Docs.TREE.toString()).apply();
        }
        // setup runs create, start and resume. The pager is then set to index 2 without animation,
        // so that page is built before tab is captured.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        ((ViewPager) controller.get().findViewById(R.id.container)).setCurrentItem(2, false);
        idle();
        // tab is GRID's parent, so helpers search only this page and ids on other pages cannot
        // match.
        tab = ((View) controller.get().findViewById(GRID).getParent());
    }

    static void permit() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Pausing and resuming runs the activity's resume path again, and idle lets any reload it
     * posts finish before assertions.
     */
    void resume() {
        controller.pause().resume();
        idle();
    }

    RecyclerView list(int id) {
        return tab.findViewById(id);
    }

    int shown(int id) {
        return tab.findViewById(id).getVisibility();
    }

    /**
     * findViewHolderForAdapterPosition gives null for a position not laid out, so asking for one
     * off screen throws NullPointerException here.
     */
    View item(int id, int position) {
        return list(id).findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * The long press opens a dialog and item 0 is clicked, which the tests treat as delete; idle
     * lets the list refresh afterwards.
     */
    static void longPressDelete(View item) {
        item.performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
    }

    @Test
    public void statusesTabShowsFolderAndSavedOnesOpensAndDeletes() throws IOException {
        // old is backdated a minute so newer is the more recent file; the grid is expected newest
        // first.
        File old = write(new File(saved, "old.jpg"), "old");
        old.setLastModified(System.currentTimeMillis() - 60000);
        File newer = write(new File(saved, "new.jpg"), "new");
        // .nomedia is written to the folder but is absent from the expected row, so the listing
        // has to skip it.
        start(true, true, "s1.jpg", "s2.mp4", ".nomedia");
        MainActivity activity = controller.get();
        assertEquals(activity.getString(R.string.download_status), activity.getTitle());
        assertEquals(View.GONE, shown(R.id.top_panel_view));
        RecyclerView row = list(ROW);
        // A set is used because the order of the folder listing is not fixed.
        HashSet<String> rowUris = new HashSet<>(((MediaListStatusAdapter) row.getAdapter()).mediaFilePaths);
        assertEquals(new HashSet<>(Arrays.asList(doc("s1.jpg").toString(), doc("s2.mp4").toString())), rowUris);
        MediaListAdapter grid = (MediaListAdapter) list(GRID).getAdapter();
        assertEquals(Arrays.asList(newer.getPath(), old.getPath()), grid.paths);

        item(ROW, 0).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaViewerActivity.class.getName(), open.getComponent().getClassName());
        // Only membership is checked, since which status sits at position 0 depends on that order.
        assertTrue(rowUris.contains(open.getStringExtra("path")));
        item(GRID, 0).performClick();
        assertEquals(newer.getPath(), shadowOf(activity).getNextStartedActivity().getStringExtra("path"));

        // The first delete removes the newest file and leaves only old; the second empties the
        // grid, which then shows its placeholder.
        longPressDelete(item(GRID, 0));
        assertFalse(newer.exists());
        assertEquals(Arrays.asList(old.getPath()), grid.paths);
        longPressDelete(item(GRID, 0));
        assertEquals(0, grid.paths.size());
        assertEquals(View.VISIBLE, shown(R.id.placeholder_text_downloaded));

        shadowOf(activity).clickMenuItem(R.id.action_help);
        assertEquals(activity.getString(R.string.dialog_help_message_statuses),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void withoutPermissionOrFolderGrantTheTopPanelAsksForIt() throws IOException {
        // Starts with no media permission, no stored tree and no statuses.
        start(false, false);
        MainActivity activity = controller.get();
        assertEquals(View.VISIBLE, shown(R.id.top_panel_view));
        // Without permission, the panel button requests it with code 101.
        tab.findViewById(R.id.top_panel_button).performClick();
        assertEquals(101, shadowOf(activity).getLastRequestedPermission().requestCode);

        // Granting permission and resuming still leaves the panel visible, because the tree is
        // still missing.
        permit();
        resume();
        assertEquals(View.VISIBLE, shown(R.id.top_panel_view));
        StorageManager storage = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        // A primary emulated volume is registered so a picker intent can be built. The next press
        // then opens ACTION_OPEN_DOCUMENT_TREE for a result and shows a toast.
        shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("primary", Environment.getExternalStorageDirectory(),
                "Internal", Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsPrimary(true).setIsEmulated(true).build());
        tab.findViewById(R.id.top_panel_button).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        assertEquals(activity.getString(R.string.whatsapp_folder_permissions), ShadowToast.getTextOfLatestToast());

        // The result carries read, write and persistable flags, and the activity is expected to
        // persist that grant for Docs.TREE.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Docs.TREE)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
        assertEquals(Docs.TREE, context.getContentResolver().getPersistedUriPermissions().get(0).getUri());
        // The listing needs write access too after a restart.
        assertTrue(context.getContentResolver().getPersistedUriPermissions().get(0).isWritePermission());
        // With both permission and grant present, the panel hides. The folder is empty, so both
        // placeholders show.
        resume();
        assertEquals(View.GONE, shown(R.id.top_panel_view));
        assertEquals(View.VISIBLE, shown(R.id.placeholder_text_available));
        assertEquals(View.VISIBLE, shown(R.id.placeholder_text_downloaded));
    }

    @Test
    public void unchangedListsKeepTheirAdaptersChangedOnesAreRebuilt() throws IOException {
        // a.jpg is backdated a minute, so b.jpg, written later, sorts to position 0.
        write(new File(saved, "a.jpg"), "a").setLastModified(System.currentTimeMillis() - 60000);
        start(true, true, "s1.jpg");
        RecyclerView.Adapter row = list(ROW).getAdapter();
        RecyclerView.Adapter grid = list(GRID).getAdapter();
        // A resume with nothing changed must keep both adapter instances, which assertSame checks
        // by identity.
        resume();
        assertSame(row, list(ROW).getAdapter());
        assertSame(grid, list(GRID).getAdapter());

        // Adding a saved file and a status, then resuming, must replace both adapters.
        File b = write(new File(saved, "b.jpg"), "b");
        write(new File(Docs.root, "s2.jpg"), "s2");
        resume();
        assertNotSame(row, list(ROW).getAdapter());
        MediaListAdapter newGrid = (MediaListAdapter) list(GRID).getAdapter();
        assertNotSame(grid, newGrid);
        assertEquals(b.getPath(), newGrid.getImgPath(0));
    }
}
