/*
 * Runs the main screen: a one-time preference migration, a toolbar and drawer, and a ViewPager
 * linked both ways to a TabLayout that shows pages for one monitored package at a time. The active
 * package is kept in the last_session_app preference; onCreate, drawer selections,
 * MonitoredAppsMenu.refresh and onResume read or rewrite it, and setupAppTabs rebuilds the pager
 * for it. MonitoredAppsMenu turns the app tables reported by NotificationDatabaseHelper into
 * checkable drawer items keyed by menu order. Interstitial ads run a load, show and reload cycle,
 * shown only when AppUtils allows, with each show time stored as last_inter.
 */
package com.rentarel.li;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.rentarel.li.Fragments.MediaDownloadStatusFragment;
import com.rentarel.li.Fragments.MediaMessageTimelineFragment;
import com.rentarel.li.Fragments.TextMessageFragment;
import com.rentarel.li.Utils.AppUtils;
import com.rentarel.li.Utils.NotificationDatabaseHelper;
import com.rentarel.li.Utils.WhatsAppUtils;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class MainActivity extends AppCompatActivity
		implements NavigationView.OnNavigationItemSelectedListener {

    private static final String TAG = "MainActivity";
    // current monitored app's package name
    public static String currentApp;
    /**
     * True from onResume until onPause; an interstitial that finishes loading is shown at once
     * only while this holds.
     */
    private boolean resumed = true;
    /**
     * Lets onResume skip the ad check on the first resume that follows onCreate, when the load has
     * only just started.
     */
    private boolean firstResume = true;
    private TabLayout tabLayout;

    private String currentAppPackage;

    // Handles the menu items pertaining to monitored apps.
    private MonitoredAppsMenu monitoredApps;
    /**
     * Taken from the first_run preference in onCreate; while true, refresh does not send the user
     * to the tutorial when no app tables exist.
     */
    private boolean firstRun;
    /**
     * Set whenever the tutorial activity is started; onPause turns it into resumedFromTutorial, so
     * the next onResume knows the user is coming back from it.
     */
    private boolean tutorialPending;
    private boolean resumedFromTutorial;
    private ViewPager viewPager;
    /** Interstitial ads **/
    private InterstitialAd interstitialAd;
    /**
     * Cleared after the load callback shows an ad, so any later ads are shown only from onResume.
     */
    boolean interstitialPending = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

		SharedPreferences preferences;
		preferences = getSharedPreferences("MYURI",MODE_PRIVATE);
		String uriString = preferences.getString("URI",null);
		if (uriString != null) {
			Uri treeUri = Uri.parse(uriString);
		}

	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

	    // Steps run for each version after the stored one up to newVersion. For example, a stored
	    // 19 runs i = 20..24 and creates the table once at step 20, while a missing or stored 24
	    // runs no step.
	    int currentVersion = prefs.getInt("current_version", 24);
	    int newVersion = 24;
	    for (int i = currentVersion + 1; i <= newVersion; i++) {
		    if (i == 20) {
				NotificationDatabaseHelper nh = new NotificationDatabaseHelper(this);
			    nh.createTable("com.whatsapp");
				nh.close();
				PreferenceManager.getDefaultSharedPreferences(this).edit()
						.putString("last_session_app", "com.whatsapp").apply();
		    }
	    }
	    // Stored unconditionally after the loop, so each migration step runs at most once per
	    // install.
	    prefs.edit().putInt("current_version", newVersion).apply();

        setContentView(R.layout.activity_main);

		// The completion callback is empty, and the ad load at the end of onCreate does not wait
		// for it.
		MobileAds.initialize(this, new OnInitializationCompleteListener() {
			@Override
			public void onInitializationComplete(InitializationStatus initializationStatus) {
			}
		});

        Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
			this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

	    tabLayout = findViewById(R.id.tabs);
	    viewPager = findViewById(R.id.container);
	    // This listener and the one on the next line link the pager and tabs both ways: swiping
	    // selects a tab, and tapping a tab moves the pager.
	    viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
	    tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));
	    viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
			@Override
			public void onPageScrollStateChanged(int state) {}
			@Override
			public final void onPageSelected(int position) {
				// Pages 1 and 2 exist only when setupAppTabs added the media tabs for the default
				// package; any other position leaves the title unchanged.
				switch (position) {
					case 0:
						setTitle(R.string.notification_history);
						break;
					case 1:
						setTitle(R.string.deleted_media);
						break;
					case 2:
						setTitle(R.string.download_status);
						break;
				}
			}
		});

	    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
	    firstRun = sp.getBoolean("first_run", true);
	    // On first run no tabs are built here; onResume builds them after the tutorial returns, if
	    // no last_session_app was stored.
	    if (firstRun) {
		    startActivity(new Intent(this, TutorialActivity.class));
	        tutorialPending = true;
	    } else {
		    String app = sp.getString("last_session_app", "com.whatsapp");
		    Bundle extras = getIntent().getExtras();
		    if (extras != null) {
			    String startApp = extras.getString("start_app", null);
			    int startFragment = extras.getInt("start_fragment", -1);
			    // Both extras are needed. For example, start_app set with start_fragment missing
			    // (-1) falls back to the stored app on page 0; when both are set, the app is saved
			    // so the drawer checks it.
			    if (startApp != null && startFragment != -1) {
				    PreferenceManager.getDefaultSharedPreferences(this)
						    .edit().putString("last_session_app", startApp).apply();
				    app = startApp;
				    setupAppTabs(app);
				    // setCurrentItem must follow setupAppTabs, which installs the adapter; false
				    // jumps straight to the page without animation.
				    viewPager.setCurrentItem(startFragment, false);
			    } else {
				    setupAppTabs(app);
				    viewPager.setCurrentItem(0, false);
			    }
		    } else {
			    setupAppTabs(app);
			    viewPager.setCurrentItem(0, false);
		    }

        }

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        navigationView.setItemIconTintList(null);

        // refresh posts its work, so the drawer items are filled in after onCreate returns.
        monitoredApps = new MonitoredAppsMenu(this, navigationView);
        monitoredApps.refresh();

	    loadInterstitial();
    }

	/**
	 * Requests an interstitial with the ad unit id from resources. After a load it may show the ad
	 * at once, and after a dismissal or a failure to show it schedules another load 113000 ms
	 * later.
	 */
	private void loadInterstitial() {
		AdRequest adRequest = new AdRequest.Builder().build();
		InterstitialAd.load(this, getResources().getString(R.string.interstitial), adRequest, new InterstitialAdLoadCallback() {
			@Override
			public void onAdLoaded(InterstitialAd ad) {
				interstitialAd = ad;
				// Only on the first load, and only if AppUtils allows it and the activity is in
				// the foreground; the show time is then written to last_inter.
				if (interstitialPending == true && AppUtils.shouldShowInterstitial(getBaseContext()) == true && resumed == true) {
					interstitialPending = false;
					interstitialAd.show(MainActivity.this);
					PreferenceManager.getDefaultSharedPreferences(getBaseContext())
							.edit().putLong("last_inter", System.currentTimeMillis()).apply();
				}
				interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
					@Override
					public void onAdDismissedFullScreenContent() {
						// Nulling the ad stops onResume from showing a dismissed ad again; the
						// dismissal time also overwrites last_inter.
						interstitialAd = null;
						PreferenceManager.getDefaultSharedPreferences(getBaseContext())
								.edit().putLong("last_inter", System.currentTimeMillis()).apply();
						// interstitialAd stays null until this delayed reload succeeds, so resumes
						// in the meantime show nothing.
						new Handler().postDelayed(new Runnable() {
							public final void run() {
								loadInterstitial();
							}
						}, 113000);
					}

					@Override
					public void onAdFailedToShowFullScreenContent(AdError adError) {
						interstitialAd = null;
						new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
							public final void run() {
								loadInterstitial();
							}
						}, 113000);
					}

					@Override
					public void onAdShowedFullScreenContent() {

					}

					@Override
					public void onAdImpression() {

					}

					@Override
					public void onAdClicked() {

					}
				});
			}

			@Override
			public void onAdFailedToLoad(LoadAdError loadAdError) {
				// The field stays null, so onResume shows nothing until a later load succeeds.
				interstitialAd = null;
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Back first closes an open drawer, and only leaves the activity when the drawer is
        // already closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        this.resumed = false;

        // Runs as the tutorial covers this activity, turning the pending flag into the marker that
        // onResume checks.
        if (tutorialPending) {
            tutorialPending = false;
            resumedFromTutorial = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
	    resumed = true;

		// Later resumes show an already loaded ad when AppUtils allows it and record the time in
		// last_inter; with no ad loaded nothing happens.
		if (!firstResume && AppUtils.shouldShowInterstitial(getBaseContext())) {
			if (interstitialAd != null) {
				interstitialAd.show(this);
				PreferenceManager.getDefaultSharedPreferences(this)
						.edit().putLong("last_inter", System.currentTimeMillis()).apply();
			}
		}

		// After the tutorial the drawer is rebuilt. If no app was ever stored, the default package
		// is chosen when it has a table, otherwise the first table is used.
		if (resumedFromTutorial) {
		monitoredApps.refresh();
		resumedFromTutorial = false;

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		if (sp.getString("last_session_app", null) == null) {
			NotificationDatabaseHelper nh = new NotificationDatabaseHelper(this);
			ArrayList<String> tables = nh.getApplicableTables();
			nh.close();
			if (tables.contains("com.whatsapp")) {
				sp.edit().putString("last_session_app", "com.whatsapp").apply();
				setupAppTabs("com.whatsapp");
			} else {
				// Needs a non-empty table list; unlike the branch above, this choice is not saved
				// here, and refresh below stores the first table itself.
				setupAppTabs(tables.get(0));
			}
			monitoredApps.refresh();
		}
		}

	    // Cleared last, so the ad check above was skipped during this first resume.
	    firstResume = false;
    }

    @Override
    public final boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Items in the monitored_apps group are either the manage entry or an app entry whose menu
        // order maps to a package.
        if (item.getGroupId() == R.id.monitored_apps) {
			if (item.getItemId() == R.id.manage_monitored_apps) {
				// Both the add and remove callbacks rebuild the drawer, so it shows the dialog's
				// changes.
				AppSelectDialog selectDialog = new AppSelectDialog(this);
				selectDialog.listener =
					new AppSelectDialog.AppSelectListener() {
						public final void onAppAdded() {
							monitoredApps.refresh();
						}

						public final void onAppRemoved() {
							monitoredApps.refresh();
						}
					};
				selectDialog.show();
			} else {
				// Finds the package by the item's menu order, saves it as the session app,
				// rebuilds the tabs, and refreshes so the check mark moves to it.
				String app = monitoredApps.getPackageNameForMenuItem(item);
				PreferenceManager.getDefaultSharedPreferences(this).edit().putString("last_session_app",
						app).apply();
				setupAppTabs(app);
				monitoredApps.refresh();
			}
        } else if (id == R.id.nav_tutorial) {
			Intent goToTutorial = new Intent(this, TutorialActivity.class);
	        startActivity(goToTutorial);
	        tutorialPending = true;
        } else if (id == R.id.nav_restart_service) {
	        Intent intent;
	        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
		        intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
	        } else {
		        intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
	        }
	        startActivity(intent);
	        // Opens the notification-listener settings screen together with a long toast that
	        // tells the user to turn the service off and on.
	        Toast.makeText(this, getString(R.string.disable_enable_wamr), Toast.LENGTH_LONG).show();

        } else if (id == R.id.nav_troubleshooting) {
	        String EmailSubject = "WA delete - Feedback";
	        // Builder
	        final AlertDialog.Builder builderFB = new AlertDialog.Builder(this)
			        .setTitle(getString(R.string.feedback))
			        .setMessage(getText(R.string.feedback_dialog_message));
	        // Send email
	        builderFB.setPositiveButton (getString(R.string.send_feedback), new DialogInterface.OnClickListener() {
		        @Override
		        public final void onClick(DialogInterface dialog, int id) {
			        // Intent
			        Intent intentFB = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "feedback@mail.example", null));
			        intentFB.putExtra(Intent.EXTRA_EMAIL, new String[] { "feedback@mail.example" });
			        intentFB.putExtra(Intent.EXTRA_SUBJECT, EmailSubject);
			        intentFB.putExtra(Intent.EXTRA_TEXT, "-----------------------------------------\n" + WhatsAppUtils.getDeviceInfo() + "\n-----------------------------------------\n\n");
			        startActivity(Intent.createChooser(intentFB, getString(R.string.feedback)));
		        }
	        });
	        // Cancel
	        CharSequence cancel = this.getText(android.R.string.cancel);
	        builderFB.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
		        public final void onClick(DialogInterface dialog, int id) {
			        dialog.dismiss();
		        }
	        });
	        // Show
	        builderFB.create().show();

        } else if (id == R.id.nav_share) {
	        Intent sendIntent = new Intent(Intent.ACTION_SEND);
	        sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_app_message));
	        sendIntent.setType("text/plain");
	        startActivity(Intent.createChooser(sendIntent, getString(R.string.share)));
        } else if (id == R.id.nav_translate) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.rentarel.li")));
		} else if (id == R.id.nav_about) {
			startActivity(new Intent(this, AboutActivity.class));
		}

        // Every branch falls through to here, so the drawer closes and the selection is reported
        // as handled.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Rebuilds the pager from scratch for one package: a new adapter replaces the old one, the tab
     * strip is emptied, and the text history page is always added. The media and download pages
     * are added only for the default package, so it gets 3 tabs and any other package gets 1.
     */
    private void setupAppTabs(String packageName) {
	    this.currentAppPackage = packageName;
        AppPagerAdapter pagerAdapter = new AppPagerAdapter(getSupportFragmentManager());
	    viewPager.setAdapter(pagerAdapter);
	    // A limit of 2 keeps all three pages of the default package alive at once.
	    viewPager.setOffscreenPageLimit(2);
	    tabLayout.removeAllTabs();

	    Bundle args = new Bundle();
	    args.putString("app", packageName);

	    TextMessageFragment messageTimelineFragment = new TextMessageFragment();
	    messageTimelineFragment.setArguments(args);
	    // Public static copy of the active package, readable without a reference to this activity.
	    currentApp = packageName;
	    pagerAdapter.addFragments(messageTimelineFragment);
		tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.ic_menu_history));

		if (this.currentAppPackage.equals("com.whatsapp")) {
			MediaMessageTimelineFragment mediaMessageTimelineFragment = new MediaMessageTimelineFragment();
			pagerAdapter.addFragments(mediaMessageTimelineFragment);
			tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.ic_attachment));

			MediaDownloadStatusFragment mediaDownloadStatusFragment = new MediaDownloadStatusFragment();
			pagerAdapter.addFragments(mediaDownloadStatusFragment);
			tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.ic_menu_file_download));
		}
	    // Matches the title used for page 0, the page a freshly installed adapter shows.
	    setTitle(R.string.notification_history);
    }

    /** Manages the contents of the monitored apps section of the navigation menu.
     */
    class MonitoredAppsMenu {

        /**
         * Keys are the menu order given to each app item, index + 1; the manage item is never put
         * in this map.
         */
        HashMap<Integer, String> packageNamesByMenuOrder;

        int appCount = 0;

        Context context;
        NavigationView navigationView;

        MonitoredAppsMenu(Context context, NavigationView navigationView) {
            packageNamesByMenuOrder = new HashMap<>();
            this.context = context;
            this.navigationView = navigationView;
        }

	    public final void refresh() {
		    // new Handler() uses the calling thread's looper, so the database read and menu
		    // rebuild run after the current callback returns.
		    new Handler().post(new Runnable() {
			    public final void run() {
				    // getting a list of applicable tables for session
				    NotificationDatabaseHelper nh = new NotificationDatabaseHelper(getApplicationContext());
				    ArrayList<String> applicableApps = nh.getApplicableTables();
				    nh.close();
				    appCount = applicableApps.size();
				    // After the first run, an empty table list sends the user back to the
				    // tutorial.
				    if (!firstRun) {
					    if (appCount <= 0) {
						    startActivity(new Intent(context, TutorialActivity.class));
						    tutorialPending = true;
					    }
				    }
				    SubMenu subMenu = navigationView.getMenu().findItem(R.id.monitored_apps).getSubMenu();
				    subMenu.clear();

				    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
				    String lastSessionApplication = sp.getString("last_session_app", null);
				    // Keeps the saved app pointing at a monitored one. For example, with tables
				    // [a, b] and a stored value c or null, a is saved and shown checked.
				    if (applicableApps.size() > 0 && !applicableApps.contains(lastSessionApplication)) {
					    sp.edit().putString("last_session_app", applicableApps.get(0)).apply();
					    lastSessionApplication = applicableApps.get(0);
				    }

				    PackageManager pm = context.getPackageManager();
				    for (int i = 0; i < applicableApps.size(); i++) {
					    try {
						    String packageName = applicableApps.get(i);
						    ApplicationInfo info = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
						    Drawable icon = info.loadIcon(pm);
						    String label = pm.getApplicationLabel(info).toString();
						    // Order i + 1 is the key that getPackageNameForMenuItem looks up; a
						    // package that is no longer installed is skipped and leaves a gap in
						    // the orders.
						    subMenu.add(R.id.monitored_apps, Menu.NONE, i + 1, label)
								    .setIcon(icon)
								    .setCheckable(true)
								    .setChecked(packageName.equals(lastSessionApplication));
						    packageNamesByMenuOrder.put(i + 1, packageName);
					    } catch (PackageManager.NameNotFoundException ignored) {
					    }
				    }
				    // The manage item always comes last, at order size + 1, with a fixed id that
				    // onNavigationItemSelected uses to tell it apart.
				    subMenu.add(R.id.monitored_apps, R.id.manage_monitored_apps, applicableApps.size() + 1, R.string.manage)
							    .setCheckable(false)
							    .setIcon(R.drawable.ic_menu_build);
			    }
		    });
	    }

        // returns the package of the app that corresponds to this menu item.
        String getPackageNameForMenuItem(MenuItem menuItem) {
            // Returns null for the manage item and for any item outside the group.
            if (menuItem.getGroupId() != R.id.monitored_apps
					|| menuItem.getItemId() == R.id.manage_monitored_apps) {
				return null;
			} else {
				return packageNamesByMenuOrder.get(menuItem.getOrder());
			}
        }
    }

	public class AppPagerAdapter extends FragmentPagerAdapter {

		ArrayList<Fragment> fragments;

		public AppPagerAdapter(FragmentManager fm) {
			super(fm);
			fragments = new ArrayList<>();
		}

		@Override
		public final Fragment getItem(int position) {
			// Positions past the end return null rather than throwing.
			return position < fragments.size() ? fragments.get(position) : null;
		}

		@Override
		public final int getCount() {
			return fragments.size();
		}

		@Override
		public final int getItemPosition(Object object) {
			// POSITION_NONE makes the pager treat every current page as gone on each data change,
			// so pages are recreated after a rebuild.
			return POSITION_NONE;
		}

		public final void addFragments(Fragment... appFragments) {
			fragments.addAll(Arrays.asList(appFragments));
			// Notifies after each add, so the pager picks up the new count right away.
			notifyDataSetChanged();
		}
	}
}
