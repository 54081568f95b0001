/*
 * Robolectric tests of the navigation drawer's monitored-apps submenu and its manage dialog.
 * install registers fake packages with the shadow package manager, and launch marks packages as
 * monitored by creating their tables before starting MainActivity. The drawer titles and the
 * dialog rows are flattened into strings where "*" marks a checked item. Changes made in the
 * dialog must show both in the tables and in the drawer at once.
 */
package com.rentarel.li;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.rentarel.li.Utils.NotificationDatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MonitoredAppsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Registers an installed package with the given label; when launchable, it also adds a
     * MAIN/LAUNCHER activity named pkg + ".Main".
     */
    static void install(String pkg, CharSequence label, boolean launchable) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.installPackage(info);
        if (launchable) {
            ComponentName main = new ComponentName(pkg, pkg + ".Main");
            pm.addActivityIfNotPresent(main);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            pm.addIntentFilterForActivity(main, filter);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 500 times, 10 ms apart, about 5 s in all, until the progress bar is GONE. Each
     * round idles the main looper so a result posted by background loading can land. It stops
     * silently on timeout, and the final idle settles the list.
     */
    static void awaitLoad(View root) throws InterruptedException {
        for (int i = 0; i < 500 && root.findViewById(R.id.progress_bar).getVisibility() != View.GONE; i++) {
            Thread.sleep(10);
            idle();
        }
        idle();
    }

    // "*" marks a checked row.
    static String rows(View root) {
        // For example, checked WhatsApp and Notes and unchecked Telegram and WAMR give "WhatsApp*
        // Notes* Telegram WAMR"; trim drops the trailing space.
        RecyclerView list = root.findViewById(R.id.app_list);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            s.append(((TextView) row.findViewById(R.id.text_label)).getText())
                    .append(((CheckBox) row.findViewById(R.id.checkbox)).isChecked() ? "* " : " ");
        }
        return s.toString().trim();
    }

    /**
     * At least one package is required: the first one becomes last_session_app. Tables are created
     * in the given order, and a null intent is accepted.
     */
    static ActivityController<MainActivity> launch(Intent intent, String... monitored) {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("first_run", false)
                .putString("last_session_app", monitored[0]).apply();
        NotificationDatabaseHelper db = new NotificationDatabaseHelper(context);
        for (String pkg : monitored) {
            db.createTable(pkg);
        }
        db.close();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return controller;
    }

    private static Menu apps(MainActivity activity) {
        // The monitored apps live in the submenu of the monitored_apps drawer item.
        return ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().findItem(R.id.monitored_apps).getSubMenu();
    }

    /**
     * The Manage entry is the last item, so every titles string ends with "Manage".
     */
    private static String titles(MainActivity activity) {
        Menu menu = apps(activity);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            s.append(menu.getItem(i).getTitle()).append(menu.getItem(i).isChecked() ? "* " : " ");
        }
        return s.toString().trim();
    }

    private static View manage(MainActivity activity) throws InterruptedException {
        // Selecting the Manage entry opens a dialog; its decor view is searched after loading
        // finishes.
        activity.onNavigationItemSelected(apps(activity).findItem(R.id.manage_monitored_apps));
        View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        awaitLoad(root);
        return root;
    }

    private List<String> tables() {
        // Table order is creation order, which the list assertions depend on.
        NotificationDatabaseHelper db = new NotificationDatabaseHelper(context);
        List<String> tables = db.getApplicableTables();
        db.close();
        return tables;
    }

    private static void click(View root, int row) {
        ((RecyclerView) root.findViewById(R.id.app_list)).getChildAt(row).performClick();
        idle();
    }

    @Test
    public void drawerListsMonitoredAppsAndManageAddsAndDropsThem() throws Exception {
        install("com.whatsapp", "WhatsApp", true);
        install("org.telegram.messenger", "Telegram", false);
        // A styled label, as some apps have.
        install("com.example.notes", new SpannableString("Notes"), true);
        install("com.example.hidden", "Hidden", false);
        MainActivity activity = launch(null, "com.whatsapp", "com.example.notes").get();
        // Only monitored and installed apps are listed; the last session app, WhatsApp, is
        // checked.
        assertEquals("WhatsApp* Notes Manage", titles(activity));
        // The icon is loaded even though the Notes label is a SpannableString.
        assertNotNull(apps(activity).getItem(1).getIcon());
        // Choosing Notes moves the check to it and leaves a single tab.
        activity.onNavigationItemSelected(apps(activity).getItem(1));
        idle();
        assertEquals(1, ((TabLayout) activity.findViewById(R.id.tabs)).getTabCount());
        assertEquals("WhatsApp Notes* Manage", titles(activity));

        View dialog = manage(activity);
        assertEquals("WhatsApp* Notes* Telegram WAMR", rows(dialog));
        ((EditText) dialog.findViewById(R.id.input)).setText("te");
        idle();
        assertEquals("Notes* Telegram", rows(dialog));
        // Row 1 is now Telegram; checking it appends its table and adds it to the drawer at once.
        click(dialog, 1);
        assertEquals(Arrays.asList("com.whatsapp", "com.example.notes", "org.telegram.messenger"), tables());
        assertEquals("WhatsApp Notes* Telegram Manage", titles(activity));
        // Row 0 is Notes; unchecking it asks first, and until the answer the row stays checked.
        click(dialog, 0);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Notes* Telegram*", rows(dialog));
        // Confirming drops the Notes table; as it was the selected app, the drawer's check falls
        // back to WhatsApp.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Arrays.asList("com.whatsapp", "org.telegram.messenger"), tables());
        assertEquals("Notes Telegram*", rows(dialog));
        assertEquals("WhatsApp* Telegram Manage", titles(activity));
    }

    @Test
    public void lastMonitoredAppIsKept() throws Exception {
        install("com.whatsapp", "WhatsApp", true);
        View dialog = manage(launch(null, "com.whatsapp").get());
        // Unchecking the only monitored app is refused with a toast, and its table is kept.
        click(dialog, 0);
        assertEquals(context.getString(R.string.dont_remove_all_apps), ShadowToast.getTextOfLatestToast());
        assertEquals("WhatsApp* WAMR", rows(dialog));
        assertEquals(Arrays.asList("com.whatsapp"), tables());
    }

    @Test
    public void uninstalledAppKeepsMenuLookupRightAndIsDropped() throws Exception {
        install("com.whatsapp", "WhatsApp", true);
        install("com.example.notes", "Notes", true);
        // com.example.gone has a table but is not installed, so the drawer skips it; item 1 must
        // still map to Notes and not to the skipped table.
        MainActivity activity = launch(null, "com.whatsapp", "com.example.gone", "com.example.notes").get();
        assertEquals("WhatsApp* Notes Manage", titles(activity));
        activity.onNavigationItemSelected(apps(activity).getItem(1));
        idle();
        assertEquals("WhatsApp Notes* Manage", titles(activity));
        manage(activity);
        // Opening the manage dialog drops the table of the uninstalled package.
        assertFalse(tables().contains("com.example.gone"));
    }
}
