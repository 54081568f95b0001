/*
 * Builds the app-picker list off the main thread in three passes. First come the apps already
 * monitored in the database, then a fixed list of messaging packages not yet monitored, then every
 * other installed app that can be launched. Each item is handed to the list through a post, so
 * adapter changes happen on the UI thread, and progress goes to the bar. Views and context are
 * held weakly so the task does not keep a closed screen alive; the search box stays disabled with
 * a loading hint until onPostExecute re-enables it.
 */
package com.rentarel.li;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.rentarel.li.Adapters.MediaListAdapterRecycler;
import com.rentarel.li.Utils.NotificationDatabaseHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class InstalledAppsLoader extends AsyncTask<Void, Integer, Void> {

	/**
	 * Packages listed right after the monitored ones, in this order, and left out of the final
	 * pass so none of them appears twice.
	 */
	private static final List<String> SKIPPED_PACKAGES
			= Arrays.asList("com.whatsapp", "com.facebook.orca", "com.facebook.mlite", "com.instagram.android",
					"com.facebook.katana", "com.facebook.lite", "com.snapchat.android", "org.telegram.messenger",
					"org.thunderdog.challegram", "com.viber.voip"
			);

	private WeakReference<Context> contextRef;
	private WeakReference<RecyclerView> recyclerRef;
	private WeakReference<ProgressBar> progressBarRef;
	private WeakReference<EditText> editTextRef;

	public InstalledAppsLoader(Context context, RecyclerView recycler, ProgressBar progressBar, EditText editText) {
		contextRef = new WeakReference<>(context);
		recyclerRef = new WeakReference<>(recycler);
		progressBarRef = new WeakReference<>(progressBar);
		editTextRef = new WeakReference<>(editText);
	}

	@Override
	protected Void doInBackground(Void[] params) {
		return loadApps();
	}

	private Void loadApps() {
		final PackageManager manager = contextRef.get().getPackageManager();
		// GET_META_DATA asks for each app's meta-data along with its info.
		final List<ApplicationInfo> apps = manager.getInstalledApplications(PackageManager.GET_META_DATA);

		NotificationDatabaseHelper helper = new NotificationDatabaseHelper(contextRef.get());
		ArrayList<String> monitoredApps = helper.getApplicableTables();
		for (int i = 0; i < monitoredApps.size(); i++) {
			String packageName = monitoredApps.get(i);
			try {
				// A monitored package that is no longer installed throws here, and the catch drops
				// its table.
				ApplicationInfo info = manager.getApplicationInfo(packageName, 0);
				MediaListAdapter item = new MediaListAdapter();
				item.title = packageName;
				item.path = info.loadLabel(manager).toString();
				item.icon = info.loadIcon(manager);

				addAppItem(item);

				// Progress is i as a share of all installed apps; with integer division, i = 3 of
				// 60 apps gives 5. Each pass restarts from its own index.
				publishProgress((i * 100) / apps.size());

			} catch (PackageManager.NameNotFoundException e) {
				helper.dropTable(packageName);
			}
		}
		helper.close();

		for (int i = 0; i < SKIPPED_PACKAGES.size(); i++) {
			String pkg = SKIPPED_PACKAGES.get(i);
			// Skips packages the first pass already added.
			if (!monitoredApps.contains(pkg)) {
				try {
					// Packages that are not installed throw here and are skipped without a
					// message.
					ApplicationInfo info = manager.getApplicationInfo(pkg, 0);
					MediaListAdapter item = new MediaListAdapter();
					item.title = pkg;
					item.path = info.loadLabel(manager).toString();
					item.icon = info.loadIcon(manager);

					addAppItem(item);
					publishProgress((i * 100) / apps.size());
				} catch (PackageManager.NameNotFoundException e) {
				}
			}
		}


		for (int i = 0; i < apps.size(); i++) {
			ApplicationInfo app = apps.get(i);
			if (!monitoredApps.contains(app.packageName)) {
				if (!SKIPPED_PACKAGES.contains(app.packageName)) {
					Intent launchIntent = manager.getLaunchIntentForPackage(app.packageName);
					// Only apps with a launcher entry are listed; apps without a launch activity
					// return null here.
					if (launchIntent != null) {
						MediaListAdapter item = new MediaListAdapter();
						item.title = app.packageName;
						item.path = manager.getApplicationLabel(app).toString();
						item.icon = app.loadIcon(manager);

						addAppItem(item);
						// Because i indexes the full installed list, this pass carries progress up
						// to just under 100.
						publishProgress((i * 100) / apps.size());
					}
				}
			}
		}

		return null;
	}

	@Override
	protected void onProgressUpdate(Integer[] values) {
		// Once the screen is gone, its weakly held views may be too.
		if (progressBarRef.get() == null) {
			return;
		}
		// The first update switches the bar from indeterminate to determinate so the percentage
		// can show.
		if (progressBarRef.get().isIndeterminate()) {
			progressBarRef.get().setIndeterminate(false);
		}
		progressBarRef.get().setProgress(values[0]);
	}

	@Override
	protected void onPreExecute() {
		progressBarRef.get().setVisibility(View.VISIBLE);
		progressBarRef.get().setProgress(0);
		if (editTextRef != null) {
			editTextRef.get().setEnabled(false);
			editTextRef.get().setHint(R.string.loading_elp);
		}
	}

	private void addAppItem(final MediaListAdapter item) {
		// Adapter lists are only touched on the UI thread through post, and items arrive in post
		// order. Once the list is gone, there is nowhere to add the item.
		final RecyclerView recycler = recyclerRef.get();
		if (recycler == null) {
			return;
		}
		recycler.post(new Runnable() {
			@Override
			public void run() {
				MediaListAdapterRecycler adapter = (MediaListAdapterRecycler) recycler.getAdapter();
				// Items without a package name are dropped.
				if (item.title != null) {
					// An empty search box means no filter is active.
					if (editTextRef.get().getText().length() == 0) {
						//list is not filtered, show the item directly
						adapter.allItems.add(item);
						adapter.visibleItems.add(item);
						// Notifies only the appended position, which is the last slot of the
						// visible list.
						adapter.notifyItemInserted(adapter.visibleItems.size() - 1);
					} else {
						adapter.allItems.add(item);
						//list is filtered,
						//run the filter again to include the new item
						adapter.filter.reapplyFilter();
					}
				}
			}
		});
	}

	@Override
	protected void onPostExecute(Void unused) {
		if (progressBarRef.get() == null) {
			return;
		}
		// Hides the bar and restores the search hint and input once all three passes are done.
		progressBarRef.get().setVisibility(View.GONE);
		if (editTextRef != null) {
			editTextRef.get().setHint(R.string.search);
			editTextRef.get().setEnabled(true);
		}
	}
}
