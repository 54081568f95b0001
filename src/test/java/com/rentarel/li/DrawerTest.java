/*
 * Drives MainActivity's navigation drawer and the about screen under Robolectric. It checks the
 * intent each drawer item starts, the mail chooser behind the troubleshooting dialog, the about
 * texts and web dialogs, and how the interstitial check depends on the time stored under
 * last_inter. Launching and idling reuse helpers from MonitoredAppsTest.
 */
package com.rentarel.li;

import static com.rentarel.li.MonitoredAppsTest.idle;
import static com.rentarel.li.MonitoredAppsTest.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.rentarel.li.Utils.AppUtils;
import com.rentarel.li.Utils.TextMessageDatabaseHelper;
import com.rentarel.li.Utils.WhatsAppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    /**
     * Calls the activity's drawer handler directly with the menu item, skipping the drawer UI.
     * Returns the next intent the activity started, or null if it started none.
     */
    private static Intent select(MainActivity activity, int id) {
        activity.onNavigationItemSelected(((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().findItem(id));
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void drawerActionsOpenTheirScreens() {
        MainActivity activity = launch(null, "com.whatsapp").get();
        assertEquals(TutorialActivity.class.getName(), select(activity, R.id.nav_tutorial).getComponent().getClassName());
        // The restart item opens the notification listener settings and shows a toast explaining
        // the step.
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, select(activity, R.id.nav_restart_service).getAction());
        assertEquals(activity.getString(R.string.disable_enable_wamr), ShadowToast.getTextOfLatestToast());

        select(activity, R.id.nav_troubleshooting);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The started intent is a chooser; the mail intent itself sits in its EXTRA_INTENT.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto", mail.getScheme());
        assertEquals("feedback@mail.example", mail.getData().getSchemeSpecificPart());
        // The mail body must carry the device info text from the utility class.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(WhatsAppUtils.getDeviceInfo()));

        // Sharing also goes through a chooser, whose inner intent holds the share message.
        Intent share = select(activity, R.id.nav_share).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(activity.getString(R.string.share_app_message), share.getStringExtra(Intent.EXTRA_TEXT));
        // The translate item opens a web page that names the app's own package.
        assertEquals("https://play.google.com/store/apps/details?id=com.rentarel.li",
                select(activity, R.id.nav_translate).getDataString());
        assertEquals(AboutActivity.class.getName(), select(activity, R.id.nav_about).getComponent().getClassName());
    }

    @Test
    public void aboutShowsVersionDevelopersAndTheWebDialogs() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("Version 1.1", ((TextView) about.findViewById(R.id.version)).getText().toString());
        assertEquals("WAMR is made by Rentarel.", ((TextView) about.findViewById(R.id.developers)).getText().toString());
        String[] urls = {"http://www.google.com", "google.com"};
        // Pass 0 clicks the terms button and pass 1 the privacy button. Each must show a dialog
        // whose WebView loaded the URL at the same index, and its positive button must close it.
        for (int i = 0; i < 2; i++) {
            about.findViewById(i == 0 ? R.id.buttonTerms : R.id.buttonPrivacy).performClick();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertEquals(urls[i], shadowOf((WebView) dialog.findViewById(R.id.webView)).getLastLoadedUrl());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            assertFalse(dialog.isShowing());
        }
    }

    @Test
    public void noAdIsServedAndTheScreensGoOn() {
        ActivityController<MainActivity> controller = launch(null, "com.whatsapp");
        // A pause and resume cycle must leave the main screen working with its three tabs.
        controller.pause().resume();
        idle();
        assertEquals(3, ((TabLayout) controller.get().findViewById(R.id.tabs)).getTabCount());
        TextMessageDatabaseHelper chats = new TextMessageDatabaseHelper(context);
        chats.saveMessages(new ArrayList<>(Collections.singletonList(new NotificationMessage("Bob", "Hi", 1000))));
        chats.close();
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
                new Intent(context, ChatActivity.class).putExtra("chatName", "Bob")).setup().get();
        // The chat screen stays open because a message exists for that chat.
        assertFalse(chat.isFinishing());
        // Neither screen has stored an interstitial time.
        assertFalse(prefs.contains("last_inter"));

        // A time one minute ago is too recent, while two minutes ago allows the interstitial. The
        // limit therefore lies somewhere between 60 and 120 seconds.
        prefs.edit().putLong("last_inter", System.currentTimeMillis() - 60000).apply();
        assertFalse(AppUtils.shouldShowInterstitial(context));
        prefs.edit().putLong("last_inter", System.currentTimeMillis() - 120000).apply();
        assertTrue(AppUtils.shouldShowInterstitial(context));
    }
}
