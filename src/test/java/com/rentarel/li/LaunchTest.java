/*
 * Covers MainActivity's start paths: a fresh install goes to the tutorial, and a later run reopens
 * the last app's three tabs. Intent extras choose both the app and the tab, and record that app as
 * the last session. State passes through the default shared preferences and the notification
 * database.
 */
package com.rentarel.li;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.rentarel.li.Utils.NotificationDatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void freshInstallOpensTheTutorial() {
        // With no preferences stored, the launch counts as a first run.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void laterRunShowsTheTabsOfTheLastApp() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        // Marks a later run and names the app whose tabs should reopen.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("first_run", false)
                .putString("last_session_app", "com.whatsapp").apply();
        NotificationDatabaseHelper db = new NotificationDatabaseHelper(context);
        // Creates that app's notification table before launch, so the activity has it to read.
        db.createTable("com.whatsapp");
        db.close();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, ((TabLayout) activity.findViewById(R.id.tabs)).getTabCount());
        // The first tab sets the notification history title.
        assertEquals(activity.getString(R.string.notification_history), activity.getTitle());
    }

    @Test
    public void extrasOpenThatAppOnThatTab() {
        // start_fragment 2 picks the third page, the download status tab.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("start_app", "com.whatsapp").putExtra("start_fragment", 2);
        MainActivity activity = MonitoredAppsTest.launch(intent, "com.example.notes", "com.whatsapp").get();
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.container)).getCurrentItem());
        assertEquals(activity.getString(R.string.download_status), activity.getTitle());
        // Opening an app through the extras also stores it as last_session_app.
        assertEquals("com.whatsapp", PreferenceManager.getDefaultSharedPreferences(activity).getString("last_session_app", null));
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(1).select();
        assertEquals(activity.getString(R.string.deleted_media), activity.getTitle());
    }
}
