/*
 * Shows a numbered list of setup steps, each with an Enable button that requests a runtime
 * permission, opens a settings screen, or starts a folder picker. PermissionsAdapter decides by
 * position and device what each row shows, reading the current grant state every time a row is
 * drawn. onResume and the result callbacks call notifyDataSetChanged on the list's adapter, so
 * buttons disappear once their step is satisfied. The adapter's listeners write the shared
 * batterySaverClicked and xiaomiAutoStartClicked fields, and getView reads them back. The picked
 * folder tree returns through onActivityResult and is passed to WhatsAppUtils. permissionList must
 * be set in onCreateView before onResume or any callback casts its adapter.
 */
package com.rentarel.li.Fragments;

import static android.app.Activity.RESULT_OK;
import static android.provider.DocumentsContract.EXTRA_INITIAL_URI;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.rentarel.li.NotificationListener;
import com.rentarel.li.R;
import com.rentarel.li.Utils.WhatsAppUtils;

import java.io.File;

public final class TutorialPermissionsFragment extends Fragment {

    /**
     * Request code for the API 33+ media permission request; onRequestPermissionsResult checks for
     * it to tell that answer apart from the code 500 storage request.
     */
    int PERMISSION_ALL = 101;
    // Xiaomi auto start and battery saver optimization
    private int batterySaverClicked = 0;
    /**
     * Set to 1 when the auto start button is tapped, after which getView hides that button; like
     * batterySaverClicked it lives only in this fragment instance, so a new instance shows the
     * button again.
     */
    private int xiaomiAutoStartClicked = 0;
    /**
     * On API 33 (TIRAMISU) and later these three media permissions are checked and requested
     * together, in place of WRITE_EXTERNAL_STORAGE.
     */
    String[] PERMISSIONS_33 = {
            Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.READ_MEDIA_VIDEO,
            Manifest.permission.READ_MEDIA_AUDIO
    };
    /**
     * Returns false at the first permission not granted. It returns true when every one is
     * granted, and also when context or permissions is null or the array is empty, because the
     * loop is then skipped.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }
    private ListView permissionList;
    public static Uri myUri;
    public TutorialPermissionsFragment() {
		
		// Required empty public constructor
	}
	
	// Inflate fragment layout
	@Override
	public final View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle onSavedInstance) {
		View root = inflater.inflate(R.layout.fragment_tutorial_permissions, container, false);
		permissionList = root.findViewById(R.id.permission_list);
		
		permissionList.setAdapter(new PermissionsAdapter(getContext()));
		
		return root;

	}
	
	// Update permission states on resume
	@Override
	public final void onResume () {
		// Rows read permission state only inside getView, so notifying here redraws them when the
		// user comes back from a settings screen or a permission dialog.
		PermissionsAdapter adapter = ((PermissionsAdapter) permissionList.getAdapter());
		adapter.notifyDataSetChanged();
		
		super.onResume();
	}
	/**
	 * Tree URI from the most recent successful folder pick.
	 */
	private Uri uri;
	@Override
	public final void onRequestPermissionsResult (int requestCode, final String[] permissions, int[] grantRes) {
		Log.e("abc", "==========requestCode===============" + requestCode);
		// Media request on API 33+: if any of the three permissions is still missing, only a toast
		// is shown; otherwise refreshing the adapter hides the media row's button.
		if (requestCode == PERMISSION_ALL) {
		    // Check if request granted
			if ((grantRes.length > 0) && (requestCode == PERMISSION_ALL)){
			    // Check if permission granted
                if (!hasPermissions(getActivity(), PERMISSIONS_33))
                    Toast.makeText(getContext(), R.string.permission_denied, Toast.LENGTH_SHORT).show();
                else if (ActivityCompat.checkSelfPermission(getActivity(), permissions[0]) == PackageManager.PERMISSION_GRANTED)
                    ((PermissionsAdapter) permissionList.getAdapter()).notifyDataSetChanged();
				// If permission not granted, open app settings
				else {
					startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:com.rentarel.li")));
					Toast.makeText(getContext(), R.string.please_enable_requested_permissions, Toast.LENGTH_SHORT).show();
				}
			}
		}
		// Storage permission
		else if ((grantRes.length > 0) && (requestCode == 500)) {
			// Code 500 answers the WRITE_EXTERNAL_STORAGE request. A true rationale flag after a
			// denial means the system will still show the dialog, so a toast is enough. When it is
			// false and the permission is still missing, the dialog is typically no longer shown,
			// so the app details settings page is opened instead.
			boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (showRationale) {
				Log.e("abc", "======permission_denied====================");
				Toast.makeText(getContext(), R.string.permission_denied, Toast.LENGTH_SHORT).show();
			}
			else {
				// Check if permission granted
				if (ActivityCompat.checkSelfPermission(getActivity(), permissions[0]) == PackageManager.PERMISSION_GRANTED){
					((PermissionsAdapter) permissionList.getAdapter()).notifyDataSetChanged();
					Log.e("abc", "======notifyDataSetChanged====================");
				}
				// If permission not granted, open app settings
				else {
					Log.e("abc", "======please_enable_requested_permissions====================");
					startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:com.rentarel.li")));
					Toast.makeText(getContext(), R.string.please_enable_requested_permissions, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 2296) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				if (Environment.isExternalStorageManager()) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
						if (!Environment.isExternalStorageManager()){
							try {
								Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
								intent.addCategory("android.intent.category.DEFAULT");
								intent.setData(Uri.parse(String.format("package:%s",getActivity().getApplicationContext().getPackageName())));
								getActivity().startActivityForResult(intent, 2296);
							} catch (Exception e) {
								Intent intent = new Intent();
								intent.setAction(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
								getActivity().startActivityForResult(intent, 2296);
							}
						} else {
							((PermissionsAdapter) permissionList.getAdapter()).notifyDataSetChanged();
						}
					} else {
						((PermissionsAdapter) permissionList.getAdapter()).notifyDataSetChanged();
					}
				} else {
					Toast.makeText(getActivity(), "Allow permission for storage access!", Toast.LENGTH_SHORT).show();
				}
			}
		} else if (resultCode == RESULT_OK && data != null) {
			// Any other request code that returns RESULT_OK with data is handled as the tree
			// chosen in the picker started by requestStoragePermission.
			uri = data.getData();
			Log.d("TAG", "onActivityResult: " + uri.getPath());
			// The result flags are masked down to the read grant alone, and only that read access
			// is made persistable, so the folder stays readable after the app restarts.
			int takeFlags = data.getFlags();
			takeFlags &= (Intent.FLAG_GRANT_READ_URI_PERMISSION);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				this.getActivity().getContentResolver().takePersistableUriPermission(uri, takeFlags);
			}
			// Row 2's button is hidden once WhatsAppUtils.hasPermissionForWhatsAppFolder reports
			// access, so this call must happen for that row to count as done.
			WhatsAppUtils.savePermissionsForWAFolder(getActivity(), uri);
		}
    }
	// Ask the user to pick the WhatsApp statuses folder through the document tree picker
	private void requestStoragePermission() {
		StorageManager mStorageManager = (StorageManager) getActivity().getSystemService(Context.STORAGE_SERVICE);
		String startDir = getWhatsupFolder();
		Intent intent;
		// From API 29 the picker intent comes from the primary volume, and its initial URI points
		// at the volume root. Replacing /root/ with /document/ and appending an encoded colon plus
		// the folder path turns it into a document URI inside that folder, so the picker opens
		// there. For example, a root URI ending /root/primary becomes one ending
		// /document/primary%3A followed by the path from getWhatsupFolder.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			intent = mStorageManager.getPrimaryStorageVolume().createOpenDocumentTreeIntent();
			Uri uri = intent.getParcelableExtra(EXTRA_INITIAL_URI);
			String scheme = uri.toString();
			scheme = scheme.replace("/root/", "/document/");
			scheme += "%3A" + startDir;
			uri = Uri.parse(scheme);
			intent.putExtra(EXTRA_INITIAL_URI, uri);
		} else {
			// Before API 29 the same folder document URI is built directly from the external
			// storage provider authority and passed as the initial location.
			intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
			Uri uri = Uri.parse("content://com.android.externalstorage.documents/document/primary%3A" + startDir);
			intent.putExtra(EXTRA_INITIAL_URI, uri);
		}
		// Read, write, prefix and persistable flags ask for a grant that covers the whole chosen
		// tree and can be persisted in onActivityResult.
		intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.addFlags(Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
		intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
		// The result comes back to this fragment's onActivityResult, not to the activity's.
		startActivityForResult(intent, WhatsAppUtils.REQUEST_CODE_WA_FOLDER_PER);
	}
	/**
	 * Returns the statuses folder path relative to primary storage, already percent-encoded with
	 * %2F for each slash so it can be appended to a document URI. The location under Android/media
	 * is chosen only when it exists as a directory on disk; otherwise the shorter top-level path
	 * is returned.
	 */
	public static String getWhatsupFolder(){
		String path = Environment.getExternalStorageDirectory()+File.separator+"Android/media/com.whatsapp/WhatsApp"+File.separator+"Media"+File.separator+".Statuses";
		File file = new File(path);
		boolean hasMediaFolder = file.isDirectory();
		if(hasMediaFolder){
			return "Android%2Fmedia%2Fcom.whatsapp%2FWhatsApp%2FMedia%2F.Statuses";
		}
		else {
			return "WhatsApp%2FMedia%2F.Statuses";
		}
	}

	/**
	 * Adapter for managing permission items in the ListView.
	 * Handles displaying permission information and permission request buttons.
	 */
	class PermissionsAdapter extends BaseAdapter {
		/**
		 * Permission checked and requested before API 33.
		 */
		private String storagePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		private Context ctx;
		/**
		 * Row count: 5 when the auto start activity resolves (isXiaomi), otherwise 3. The same
		 * position maps to a different step in each case.
		 */
		private int itemCount;
		private boolean isHoneycombOrLater;
		private boolean isXiaomi;

		/**
		 * Sets xiaomiAutoStartClicked before opening the screen, so after the refresh in onResume
		 * this row's button stays hidden whether or not the user changed anything there.
		 */
		private OnClickListener XiaomiAutoStartOnClickListiner = new OnClickListener() {
			@Override
			public final void onClick(View view) {
				xiaomiAutoStartClicked = 1;
				XiaomiAutoStart(PermissionsAdapter.this);
				Toast.makeText(ctx, getString(R.string.please_enable_wamr), Toast.LENGTH_LONG).show();
			}
		};
		/**
		 * On API 33+ requests the three media permissions, answered under PERMISSION_ALL, and
		 * requests nothing if all are already granted. On older versions requests
		 * WRITE_EXTERNAL_STORAGE, answered under code 500.
		 */
		private OnClickListener storagePermissionsOnClickListiner = new OnClickListener() {
			@Override
			public final void onClick(View view) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					if (!hasPermissions(getActivity(), PERMISSIONS_33)) {
						Log.e("abc", "=======hasPermissions====================");
						// Through the fragment, so its onRequestPermissionsResult gets the answer.
						requestPermissions(PERMISSIONS_33, PERMISSION_ALL);
					}
				} else {
					requestPermissions(new String[]{storagePermission}, 500);
				}
			}
		};
		private OnClickListener notificationsPerOnClickListiner = new OnClickListener() {
			@Override
			public final void onClick(View view) {
				openNotificationListenerSettings(PermissionsAdapter.this);
				Toast.makeText(ctx, getString(R.string.please_enable_wamr), Toast.LENGTH_LONG).show();
			}
		};
		// Open Xiaomi battery saver settings
		private OnClickListener batterySaverModeOnClickListiner = new OnClickListener() {
			@Override
			public final void onClick(View view) {

				batterySaverClicked = 1;
				optOutBatterySaverMode(PermissionsAdapter.this);
				// Display toast message
				Toast.makeText(ctx, getString(R.string.saver_mode_toast), Toast.LENGTH_LONG).show();
			}
		};
		/**
		 * Starts the folder tree picker; the chosen folder arrives in onActivityResult.
		 */
		private OnClickListener grantPermissionsForWAFolder = new OnClickListener() {
			@Override
			public final void onClick(View view) {
				requestStoragePermission();
				// Display toast message
				Toast.makeText(ctx, getString(R.string.whatsapp_folder_permissions), Toast.LENGTH_LONG).show();
			}
		};
		PermissionsAdapter (Context context) {
			this.ctx = context;
			// True on API level 11 (Honeycomb) or later
			this.isHoneycombOrLater = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB);
			// A Xiaomi device is detected by the presence of the MIUI auto start activity
			Intent intent = new Intent();
			intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
			// The device is treated as this type if at least one activity matches the vendor
			// component.
			this.isXiaomi = this.ctx.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
			this.itemCount = (this.isXiaomi) ? 5 : 3;
		}
		@Override
		public final int getCount () {
			return itemCount;
		}
		@Override
		public final Object getItem (int position) {
			return null;
		}
		@Override
		public final long getItemId (int position) {
			return 0;
		}
		@Override
		public final View getView (int position, View convertView, ViewGroup parent) {
			// Inflate item layout
			LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A fresh row is inflated on every call, so listeners and visibility are set from
			// scratch each time and nothing carries over from an earlier row.
			View view = inflater.inflate(R.layout.list_item_permission, parent, false);
			TextView itemNumberTextView = view.findViewById(R.id.tv_num);
			TextView permTitleTextView = view.findViewById(R.id.tv_perm_title);
			TextView permDescriptionTextView = view.findViewById(R.id.tv_perm_desc);
			Button enableButton = view.findViewById(R.id.button_enable);



			// Media access means all three PERMISSIONS_33 on API 33+, and WRITE_EXTERNAL_STORAGE
			// before that. Row 0 or row 1 shows it, depending on isXiaomi.
			boolean hasMediaPermissions;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				hasMediaPermissions = hasPermissions(getActivity(), PERMISSIONS_33);
			} else {
				hasMediaPermissions = ContextCompat.checkSelfPermission(ctx, storagePermission) == PackageManager.PERMISSION_GRANTED;
			}

			Log.e("abc", "===========hasMediaPermissions=============" + hasMediaPermissions);
			// Shown numbers are one-based: position 0 shows 1.
			itemNumberTextView.setText(String.valueOf(position + 1));

			// With isXiaomi the order is auto start, media, folder, notification listener, battery
			// saver; without it, it is media, notification listener, folder.
			if (position == 0) {
				if (isXiaomi) {
					permTitleTextView.setText(R.string.perm_auto_start_title);
					permDescriptionTextView.setText(R.string.perm_auto_start_desc);
					enableButton.setOnClickListener(XiaomiAutoStartOnClickListiner);
					if (xiaomiAutoStartClicked == 0)
						enableButton.setVisibility(View.VISIBLE);
					else
						enableButton.setVisibility(View.GONE);
				}
				else {
					permTitleTextView.setText(R.string.perm_multimedia_files_title);
					permDescriptionTextView.setText(R.string.perm_multimedia_files_desc);
					if (hasMediaPermissions)
						enableButton.setVisibility(View.GONE);
					else {
						enableButton.setVisibility(View.VISIBLE);
						enableButton.setOnClickListener(storagePermissionsOnClickListiner);
					}
				}
			}
			else if (position == 1) {
				if (isXiaomi) {
					permTitleTextView.setText(R.string.perm_multimedia_files_title);
					permDescriptionTextView.setText(R.string.perm_multimedia_files_desc);
					if (hasMediaPermissions)
						enableButton.setVisibility(View.GONE);
					else {
						enableButton.setVisibility(View.VISIBLE);
						enableButton.setOnClickListener(storagePermissionsOnClickListiner);
					}
				}
				else {
					permTitleTextView.setText(R.string.perm_notification_reader_title);
					permDescriptionTextView.setText(R.string.perm_notification_reader_desc);
					if (NotificationListener.isNotificationListenerEnabled(ctx))
						enableButton.setVisibility(View.GONE);
					else {
						enableButton.setVisibility(View.VISIBLE);
						enableButton.setOnClickListener(notificationsPerOnClickListiner);
					}
				}
			}
			else if (position == 2) {
				if (WhatsAppUtils.hasPermissionForWhatsAppFolder(ctx)) {
					enableButton.setVisibility(View.GONE);
				} else {
					enableButton.setVisibility(View.VISIBLE);
					enableButton.setOnClickListener(grantPermissionsForWAFolder);
				}

				permTitleTextView.setText(R.string.perm_WA_folder_title);
				permDescriptionTextView.setText(R.string.perm_WA_folder_desc);
				// Before API 29 the folder row stays in the count, but its view is hidden.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
					view.setVisibility(View.GONE);
				}
			}
			else if (position == 3) {
				// Notification listener permission item
				permTitleTextView.setText(R.string.perm_notification_reader_title);
				permDescriptionTextView.setText(R.string.perm_notification_reader_desc);
				// Hide the button once the notification listener is enabled
				if (NotificationListener.isNotificationListenerEnabled(ctx))
					enableButton.setVisibility(View.GONE);
				else {
					enableButton.setVisibility(View.VISIBLE);
					enableButton.setOnClickListener(notificationsPerOnClickListiner);
				}
			}
			else if (position == 4 && isXiaomi) {
				// Xiaomi battery saver mode item
				permTitleTextView.setText(getString(R.string.saver_mode_title));
				permDescriptionTextView.setText(getString(R.string.saver_mode_desc));
				// The button stays visible until it has been tapped once in this fragment
				// instance; its listener is attached either way.
				if (batterySaverClicked == 0)
					enableButton.setVisibility(View.VISIBLE);
				else
					enableButton.setVisibility(View.GONE);
				enableButton.setOnClickListener(batterySaverModeOnClickListiner);
			}
			return view;
		}
		// Open Xiaomi auto start settings
		void XiaomiAutoStart (PermissionsAdapter adapter){
			Intent intent = new Intent();
			intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
			adapter.ctx.startActivity(intent);
		}
		// Open Xiaomi battery saver settings
		void optOutBatterySaverMode (PermissionsAdapter adapter) {
			// If the battery saver activity cannot be found, the tap only sets batterySaverClicked
			// and shows the toast.
			try {
				Intent intent;
				// Set Intent component name and class name
				intent = new Intent();
				String cls = "com.miui.powerkeeper.ui.HiddenAppsConfigActivity";
				intent.setComponent(new ComponentName("com.miui.powerkeeper", cls));
				// Set Intent extras
				intent.putExtra("package_name", adapter.ctx.getPackageName());
				// The extras pass this app's package name and label to the settings activity.
				intent.putExtra("package_label", getText(R.string.app_name));
				adapter.ctx.startActivity(intent);
			}
			// Do nothing when battery saver Intent to Xiaomi's devices fails to open
			catch (ActivityNotFoundException ignored) {

			}
		}
		// Open notification listener settings
		void openNotificationListenerSettings (PermissionsAdapter adapter) {
			Intent intent;
			// Check SDK and open notification listener settings
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1)
				intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
			else
				intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
			// Started through the fragment, whereas the other two helpers start their activity
			// through adapter.ctx.
			startActivity(intent);
		}
	}
}
