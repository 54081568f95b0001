/*
 * Robolectric tests of MediaViewerActivity, which is opened with a "path" extra holding either a
 * file path or a content URI string. A file path shows the image side of the ViewSwitcher, where
 * taps toggle the bottom bar and pinches zoom. A content URI shows the video player. Both sides
 * can download into the `saved` folder and can share. The tests borrow doc, write, idle,
 * longPressDelete and the Docs provider from StatusesTabTest, and every download check reads back
 * from `saved`, so the @Before redirect must run first.
 */
package com.rentarel.li;

import static com.rentarel.li.StatusesTabTest.doc;
import static com.rentarel.li.StatusesTabTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ViewSwitcher;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.ui.PlayerView;
import com.rentarel.li.Adapters.MediaListUriAdapter;
import com.rentarel.li.Utils.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MediaViewerTest {
    final Context context = RuntimeEnvironment.getApplication();
    // The folder the grid lists; Robolectric puts public Download elsewhere, a device does not.
    final File saved = new File(Environment.getExternalStorageDirectory(), "Download/WAMR/WAMR Status");

    @Before
    public void downloadsUnderExternalStorageAsOnADevice() {
        // Makes the public directories resolve beneath getExternalStorageDirectory, the same root
        // `saved` is built on; without it the reads after a download would look in a folder the
        // activity never wrote to.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
    }

    /**
     * setup() runs create, start and resume, so the returned viewer has already parsed its "path"
     * extra and chosen which side to show.
     */
    static MediaViewerActivity open(String path) {
        return Robolectric.buildActivity(MediaViewerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MediaViewerActivity.class).putExtra("path", path)).setup().get();
    }

    static String read(File file) throws IOException {
        // Decodes with the platform default charset, which is enough for the short ASCII contents
        // these tests write.
        return new String(Files.readAllBytes(file.toPath()));
    }

    /**
     * Coordinates come as x,y pairs, one pair per pointer, so n is half the array length. Only
     * pointer ids 0 and 1 are supplied, so callers pass one or two pairs.
     */
    static void touch(View view, int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = xy[2 * i];
            at[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both `now`. The trailing arguments are meta state 0, x and
        // y precision 1, device id 0, edge flags 0, source 0 and flags 0.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, n, new int[]{0, 1}, at, 0, 1, 1, 0, 0, 0, 0));
        // Runs whatever the view posted to the main looper while handling the event, so its
        // effects are visible to the next assertion.
        StatusesTabTest.idle();
    }

    @Test
    public void imageViewerTogglesBarZoomsDownloadsAndShares() throws IOException {
        // The file sits under the app's files dir, which the share assertion below expects to map
        // to a "files/Media/pic.jpg" content URI.
        File picture = write(new File(context.getFilesDir(), "Media/pic.jpg"), "picture");
        MediaViewerActivity viewer = open(picture.getPath());
        // Child 0 is the image side, chosen because the path is a plain file.
        assertEquals(0, ((ViewSwitcher) viewer.findViewById(R.id.viewSwitcher)).getDisplayedChild());
        View photo = viewer.findViewById(R.id.photo_view);
        View bar = viewer.findViewById(R.id.image_bottom_bar);
        // A bare down/up at one point is a single tap; the bar starts visible, so this tap hides
        // it, and the performClick below shows it again.
        touch(photo, MotionEvent.ACTION_DOWN, 10, 10);
        touch(photo, MotionEvent.ACTION_UP, 10, 10);
        assertEquals(View.GONE, bar.getVisibility());
        photo.performClick();
        assertEquals(View.VISIBLE, bar.getVisibility());
        // Pinch: the first finger stays at x=100 while the second lands at 200, then moves to 600
        // and 900, so the finger gap widens from 100 px to 800 px and the view must scale above 1.
        // The bar stays visible because a pinch is not a tap.
        touch(photo, MotionEvent.ACTION_DOWN, 100, 100);
        touch(photo, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 100, 200, 100);
        touch(photo, MotionEvent.ACTION_MOVE, 100, 100, 600, 100);
        touch(photo, MotionEvent.ACTION_MOVE, 100, 100, 900, 100);
        touch(photo, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 100, 900, 100);
        touch(photo, MotionEvent.ACTION_UP, 100, 100);
        assertTrue(photo.getScaleX() > 1);
        assertEquals(View.VISIBLE, bar.getVisibility());

        // Download copies the file's bytes under its own name into `saved` and confirms with the
        // "done" toast.
        viewer.findViewById(R.id.bttn_download).performClick();
        assertEquals("picture", read(new File(saved, "pic.jpg")));
        assertEquals(viewer.getString(R.string.done), ShadowToast.getTextOfLatestToast());
        // Downloading the already saved copy makes source and target the same file; its content
        // must come through unchanged rather than truncated.
        open(new File(saved, "pic.jpg").getPath()).findViewById(R.id.bttn_download).performClick();
        assertEquals("picture", read(new File(saved, "pic.jpg")));

        viewer.findViewById(R.id.bttn_share).performClick();
        // Sharing starts a chooser that wraps the real send intent in EXTRA_INTENT.
        Intent chooser = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The stream is a content URI under the "com.rentarel.li" authority, not the raw file
        // path, and the type comes from the extension.
        assertEquals(Uri.parse("content://com.rentarel.li/files/Media/pic.jpg"), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("image/jpeg", send.getType());
        // The read grant lets the chosen app open that content URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void videoStatusPlaysAndDownloadsFromItsContentUriAndNoExtrasCloses() throws IOException {
        // A content URI served by the Docs provider; the registered stream supplies the five bytes
        // "video" when the viewer copies it.
        Uri status = doc("clip.mp4");
        shadowOf(context.getContentResolver()).registerInputStream(status, new ByteArrayInputStream("video".getBytes()));
        ActivityController<MediaViewerActivity> controller = Robolectric.buildActivity(MediaViewerActivity.class,
                new Intent(context, MediaViewerActivity.class).putExtra("path", status.toString())).setup();
        MediaViewerActivity viewer = controller.get();
        // Child 1 is the video side, chosen because the path is a content URI.
        assertEquals(1, ((ViewSwitcher) viewer.findViewById(R.id.viewSwitcher)).getDisplayedChild());
        PlayerView playerView = viewer.findViewById(R.id.playerView);
        // The player plays the content URI itself, not a local copy.
        assertEquals(status, playerView.getPlayer().getCurrentMediaItem().playbackProperties.uri);

        // The player's own download button copies the stream into `saved` under the URI's last
        // name.
        viewer.findViewById(R.id.exo_download).performClick();
        assertEquals("video", read(new File(saved, "clip.mp4")));

        // Back from the background, the video goes on where it was left, paused as it was.
        playerView.getPlayer().seekTo(1500);
        playerView.getPlayer().setPlayWhenReady(false);
        // A full trip through the background; position and the paused state must be restored
        // afterwards.
        controller.pause().stop().restart().resume();
        assertEquals(1500, playerView.getPlayer().getCurrentPosition());
        assertFalse(playerView.getPlayer().getPlayWhenReady());

        // Without any extras there is nothing to show, so the viewer finishes during setup.
        assertTrue(Robolectric.buildActivity(MediaViewerActivity.class).setup().get().isFinishing());
    }

    @Test
    public void mimeTypeOfAnUnknownExtensionIsTheWildcard() {
        assertEquals("image/jpeg", FileUtils.getMimeType(Uri.parse("x.jpg")));
        assertEquals("*/*", FileUtils.getMimeType(Uri.parse("file:///sdcard/x.qqq")));
    }

    @Test
    public void uriAdapterOpensTheViewerAndDeletesOnlyWhatTheResolverDeleted() throws IOException {
        // Docs.root is static and must be set before the provider is created, so that doc("a.jpg")
        // resolves to the files written just below.
        StatusesTabTest.Docs.root = new File(context.getCacheDir(), "Statuses");
        File a = write(new File(StatusesTabTest.Docs.root, "a.jpg"), "a");
        File b = write(new File(StatusesTabTest.Docs.root, "b.jpg"), "b");
        Robolectric.setupContentProvider(StatusesTabTest.Docs.class, "test.docs");
        // A plain host Activity, so the adapter's started intents are recorded on its shadow and
        // can be read back.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        // A mutable list, because the adapter removes entries from it directly; the assertions
        // below inspect this same list.
        ArrayList<Uri> uris = new ArrayList<>(Arrays.asList(doc("a.jpg"), doc("b.jpg")));
        MediaListUriAdapter adapter = new MediaListUriAdapter(activity, uris);
        // A one-element array serves as a counter the lambda can change.
        int[] deletions = {0};
        adapter.setCallback(() -> deletions[0]++);
        list.setAdapter(adapter);
        activity.setContentView(list);
        // Lets the RecyclerView lay out its rows so view holders exist.
        StatusesTabTest.idle();

        // Tapping a row opens the viewer with the URI's string form as "path".
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaViewerActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(doc("a.jpg").toString(), open.getStringExtra("path"));

        // The delete goes through the content resolver: the file vanishes, the entry leaves the
        // list and the callback fires once.
        StatusesTabTest.longPressDelete(list.findViewHolderForAdapterPosition(0).itemView);
        assertFalse(a.exists());
        assertEquals(Arrays.asList(doc("b.jpg")), uris);
        assertEquals(1, deletions[0]);

        // With b already gone the resolver deletes nothing, so the entry stays in the list, the
        // counter stays at 1 and an error toast appears.
        b.delete();
        StatusesTabTest.longPressDelete(list.findViewHolderForAdapterPosition(0).itemView);
        assertEquals(Arrays.asList(doc("b.jpg")), uris);
        assertEquals(1, deletions[0]);
        assertEquals("Error: can't delete media", ShadowToast.getTextOfLatestToast());
    }
}
