/*
 * Drives TutorialActivity both directly and as MainActivity launches it on first run, using
 * helpers shared from MonitoredAppsTest. tutorialOnPage builds the activity and presses next a
 * given number of times to reach a page. The tests cover several cases: finish stays locked until
 * an app is chosen, and back is ignored until the tutorial has been finished once. Permission rows
 * hide their button once that access is present, and the app search filter survives recreation.
 */
package com.rentarel.li;

import static com.rentarel.li.MonitoredAppsTest.awaitLoad;
import static com.rentarel.li.MonitoredAppsTest.idle;
import static com.rentarel.li.MonitoredAppsTest.install;
import static com.rentarel.li.MonitoredAppsTest.rows;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;

@RunWith(RobolectricTestRunner.class)
public class TutorialTest {
    /**
     * The three media permissions are requested together by the first permission row and granted
     * together before the final resume.
     */
    private static final String[] MEDIA = {Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO};

    /**
     * page counts next presses from the first page, so page 3 is the app list and page 4 the
     * permission list in the tests below. The looper is idled once, after all the presses.
     */
    private static ActivityController<TutorialActivity> tutorialOnPage(int page) {
        ActivityController<TutorialActivity> controller = Robolectric.buildActivity(TutorialActivity.class).setup();
        for (int i = 0; i < page; i++) {
            controller.get().findViewById(R.id.button_next).performClick();
        }
        idle();
        return controller;
    }

    @Test
    public void tutorialFinishesToTheTabs() throws Exception {
        install("com.whatsapp", "WhatsApp", true);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // With first_run unset, MainActivity starts the tutorial during setup. That same intent
        // builds the tutorial, and main is paused as if covered by it.
        Intent started = shadowOf(main.get()).getNextStartedActivity();
        main.pause();
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, started).setup().get();
        View finish = tutorial.findViewById(R.id.button_finish);
        // Finish starts disabled, and back leaves the activity open while the tutorial is
        // unfinished.
        assertFalse(finish.isEnabled());
        tutorial.onBackPressed();
        assertFalse(tutorial.isFinishing());
        // Three next presses reach the app list. After the load, the rows hold the installed app's
        // label and the second label in the expected text.
        for (int i = 0; i < 3; i++) {
            tutorial.findViewById(R.id.button_next).performClick();
        }
        awaitLoad(tutorial.getWindow().getDecorView());
        assertEquals("WhatsApp WAMR", rows(tutorial.getWindow().getDecorView()));
        ((RecyclerView) tutorial.findViewById(R.id.app_list)).getChildAt(0).performClick();
        // Choosing the first app row is what enables finish.
        assertTrue(finish.isEnabled());
        finish.performClick();
        assertTrue(tutorial.isFinishing());
        // After finish, the resumed main shows three tabs and first_run is stored false. A fresh
        // tutorial then finishes on back.
        main.resume();
        idle();
        assertEquals(3, ((TabLayout) main.get().findViewById(R.id.tabs)).getTabCount());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(tutorial).getBoolean("first_run", true));
        TutorialActivity again = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        again.onBackPressed();
        assertTrue(again.isFinishing());
    }

    @Test
    public void permissionRowsOfferOnlyWhatIsMissing() {
        ActivityController<TutorialActivity> controller = tutorialOnPage(4);
        TutorialActivity tutorial = controller.get();
        ShadowActivity shadow = shadowOf(tutorial);
        ListView rows = tutorial.findViewById(R.id.permission_list);
        // The first row requests all three media permissions. A denial passed back with codes of
        // -1 is expected to produce the denial toast.
        rows.getChildAt(0).findViewById(R.id.button_enable).performClick();
        assertArrayEquals(MEDIA, shadow.getLastRequestedPermission().requestedPermissions);
        // A denial reaches the fragment, which says so.
        tutorial.onRequestPermissionsResult(shadow.getLastRequestedPermission().requestCode, MEDIA, new int[]{-1, -1, -1});
        assertEquals(tutorial.getString(R.string.permission_denied), ShadowToast.getTextOfLatestToast());
        // The second row opens the notification listener settings and shows a toast asking to
        // enable access.
        rows.getChildAt(1).findViewById(R.id.button_enable).performClick();
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadow.getNextStartedActivity().getAction());
        assertEquals(tutorial.getString(R.string.please_enable_wamr), ShadowToast.getTextOfLatestToast());
        // A primary volume is needed for the third row's tree picker. The initial URI of that
        // picker is checked by its percent-encoded suffix.
        shadowOf(tutorial.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder("primary",
                Environment.getExternalStorageDirectory(), "Internal", Process.myUserHandle(), Environment.MEDIA_MOUNTED)
                .setIsPrimary(true).setIsEmulated(true).build());
        rows.getChildAt(2).findViewById(R.id.button_enable).performClick();
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        assertTrue(picker.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI).toString().endsWith("primary%3AWhatsApp%2FMedia%2F.Statuses"));

        // Media is granted and the listener's component is written to the secure setting, then the
        // activity is resumed. This hides the first two buttons, while the third stays because no
        // tree was granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(MEDIA);
        Settings.Secure.putString(tutorial.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(tutorial, NotificationListener.class).flattenToString());
        controller.pause().resume();
        idle();
        assertEquals(View.GONE, rows.getChildAt(0).findViewById(R.id.button_enable).getVisibility());
        assertEquals(View.GONE, rows.getChildAt(1).findViewById(R.id.button_enable).getVisibility());
        assertEquals(View.VISIBLE, rows.getChildAt(2).findViewById(R.id.button_enable).getVisibility());
    }

    @Test
    public void searchKeptOnRotationFiltersAppsAsTheyLoad() throws Exception {
        install("com.whatsapp", "WhatsApp", true);
        install("org.telegram.messenger", "Telegram", true);
        install("com.example.notes", "Notes", true);
        ActivityController<TutorialActivity> controller = tutorialOnPage(3);
        awaitLoad(controller.get().getWindow().getDecorView());
        ((EditText) controller.get().findViewById(R.id.input)).setText("te");
        idle();
        assertEquals("Telegram Notes", rows(controller.get().getWindow().getDecorView()));
        // recreate rebuilds the activity. Getting the same rows after the new load shows the query
        // is restored and applied to the freshly loaded apps.
        controller.recreate();
        awaitLoad(controller.get().getWindow().getDecorView());
        assertEquals("Telegram Notes", rows(controller.get().getWindow().getDecorView()));
    }
}
