/*
 * Unit-checks small library pieces. It covers integer ranges and progressions (iteration, text
 * form, equality and hashing, including empty ranges) and precondition helpers whose exceptions
 * look thrown by their caller. It also covers FolderObserver, which on a change to a watched
 * content URI logs each name the provider lists whose file is missing from the folder.
 * NamesProvider serves that listing.
 */
package com.rentarel.li;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import app.checks.Preconditions;
import app.range.IntProgression;
import app.range.IntRange;

@RunWith(RobolectricTestRunner.class)
public class LibraryPiecesTest {
    @Test
    public void rangesIterateCompareAndPrint() {
        ArrayList<Integer> values = new ArrayList<>();
        // Both ends are included, so 1..3 yields 1, 2 and 3.
        for (int value : new IntRange(1, 3)) {
            values.add(value);
        }
        assertEquals(Arrays.asList(1, 2, 3), values);
        assertFalse(IntRange.EMPTY.iterator().hasNext());
        assertEquals("1..3", new IntRange(1, 3).toString());
        // The progression's text form adds its step, which is 1 here.
        assertEquals("1..3 step 1", new IntProgression(1, 3).toString());
        assertEquals(new IntRange(1, 3), new IntRange(1, 3));
        // Pins the hash of a non-empty range to a fixed value.
        assertEquals(34, new IntRange(1, 3).hashCode());
        assertNotEquals(new IntRange(1, 3), new IntRange(1, 4));
        // All empty ranges are equal and share one hash.
        assertEquals(IntRange.EMPTY, new IntRange(5, 2));
        assertEquals(-1, new IntRange(5, 2).hashCode());
        // Progressions behave alike: 5..2 and 9..0 are both empty, so they are equal.
        assertEquals(new IntProgression(5, 2), new IntProgression(9, 0));
    }

    @Test
    public void preconditionsThrowFromTheCaller() {
        // Two nulls count as equal; null against a value does not.
        assertTrue(Preconditions.areEqual(null, null));
        assertFalse(Preconditions.areEqual("a", null));
        try {
            Preconditions.checkNotNull(null, "name");
            fail();
        } catch (IllegalStateException e) {
            assertEquals("name must not be null", e.getMessage());
            // The top stack frame is this test class, so the helper's own frames are stripped from
            // the trace.
            assertEquals(getClass().getName(), e.getStackTrace()[0].getClassName());
        }
        try {
            Preconditions.checkParameterNotNull(null, "uri");
            fail();
        } catch (IllegalArgumentException e) {
            // The message names the calling method as class.method, followed by the parameter
            // name.
            assertTrue(e.getMessage(), e.getMessage().startsWith("Parameter specified as non-null is null: method "));
            assertTrue(e.getMessage(), e.getMessage().endsWith(getClass().getName() + ".preconditionsThrowFromTheCaller, parameter uri"));
            assertEquals(getClass().getName(), e.getStackTrace()[0].getClassName());
        }
        // Non-null arguments pass without throwing.
        Preconditions.checkNotNull("", "name");
        Preconditions.checkParameterNotNull("", "uri");
    }

    @Test
    public void folderObserverLogsTheRowsWhoseFileIsGone() throws Exception {
        File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "watched");
        folder.mkdirs();
        new File(folder, "kept.jpg").createNewFile();
        // Registers NamesProvider under the authority used in folderUri, so the observer's query
        // reaches it.
        Robolectric.setupContentProvider(NamesProvider.class, "test.folder");
        // The URI path is the folder's absolute path, placed under the test authority.
        Uri folderUri = Uri.parse("content://test.folder" + folder.getAbsolutePath());
        FolderObserver observer = new FolderObserver(RuntimeEnvironment.getApplication(), folderUri);
        observer.register();
        // The change notice triggers the observer's check; the log is read only after
        // unregistering.
        RuntimeEnvironment.getApplication().getContentResolver().notifyChange(folderUri, null);
        observer.unregister();

        ArrayList<String> logged = new ArrayList<>();
        // Gathers every message logged under the FolderObserver tag.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FolderObserver")) {
            logged.add(item.msg);
        }
        assertTrue(logged.toString(), logged.contains("File gone.jpg has been deleted."));
        assertFalse(logged.toString(), logged.contains("File kept.jpg has been deleted."));
    }

    /**
     * Test provider whose query ignores its arguments and returns two display names, only one of
     * which exists on disk. Every other operation does nothing.
     */
    public static class NamesProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{"kept.jpg"});
            cursor.addRow(new Object[]{"gone.jpg"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
