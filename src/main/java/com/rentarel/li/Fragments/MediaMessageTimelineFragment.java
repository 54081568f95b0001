/*
 * Shows the deleted media messages kept in the local database on a sticky timeline, and manages
 * the storage access needed to reach them. onCreateView loads the rows into an
 * AudioMessageAdapter. onResume reloads them when the adapter's size no longer matches the count
 * of rows flagged deleted, then decides whether the top permission panel stays visible. The
 * panel's button either asks for runtime media or storage permissions, answered in
 * onRequestPermissionsResult, or opens the document tree picker, answered in onActivityResult and
 * stored through WhatsAppUtils. updatePlaceholderVisibility swaps the list for an empty
 * placeholder and runs again after each load, clear or removal.
 */
package com.rentarel.li.Fragments;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.rentarel.li.Adapters.AudioMessageAdapter;
import com.rentarel.li.R;
import com.rentarel.li.Utils.MediaMessagesDatabaseHelper;
import com.rentarel.li.Utils.WhatsAppUtils;

import java.io.File;
import java.util.ArrayList;

import xyz.sangcomz.stickytimelineview.StickyTimelineItemDecoration;
import xyz.sangcomz.stickytimelineview.TimeLineRecyclerView;
import xyz.sangcomz.stickytimelineview.model.RecyclerViewAttributes;

/**
 * Implements the adapter's ActionCallback so that a removal made inside the list can refresh the
 * placeholder here.
 */
public final class MediaMessageTimelineFragment extends Fragment implements AudioMessageAdapter.ActionCallback {
    /**
     * Request code for the API 33+ media permission request; onRequestPermissionsResult uses it to
     * pick its second branch.
     */
    int PERMISSION_ALL = 101;
    private TimeLineRecyclerView timelineRecyclerView;
    private AudioMessageAdapter adapter;
    /**
     * Set in onCreateView; every later panel and placeholder lookup goes through this view.
     */
    private View rootView;
    /**
     * Handles two request codes: 500 for the single WRITE_EXTERNAL_STORAGE request and
     * PERMISSION_ALL for the three media permissions. A code-500 result with an empty grantResults
     * array reaches the else-if, does not match 101, and does nothing.
     */
    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {


        if (grantResults.length > 0 && requestCode == 500) {
            // A true rationale result means the user denied but can still be asked again, so only
            // a toast is shown.
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), WRITE_EXTERNAL_STORAGE)) {
                Toast.makeText(getContext(), R.string.permission_denied, Toast.LENGTH_SHORT).show();
            } else {
                // Otherwise the first requested permission is checked directly: if granted, the
                // panel is hidden; if not, the denial is treated as final and the app details
                // settings screen is opened.
                if (ActivityCompat.checkSelfPermission(getActivity(),permissions[0]) == PackageManager.PERMISSION_GRANTED) {
                    View topPanelLayout = rootView.findViewById(R.id.top_panel_view);
                    topPanelLayout.setVisibility(View.GONE);
                } else {
                    startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:com.rentarel.li")));
                    Toast.makeText(getContext(), R.string.please_enable_requested_permissions, Toast.LENGTH_SHORT).show();
                }}
        }else  if (requestCode == PERMISSION_ALL) {

                // Only grantResults[0], the answer for READ_MEDIA_IMAGES as the first entry of
                // PERMISSIONS_33, decides the outcome; the other two answers are not read.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    View topPanelLayout = rootView.findViewById(R.id.top_panel_view);
                    topPanelLayout.setVisibility(View.GONE);
                } else {
                    // On denial, a dialog that cannot be dismissed by tapping outside offers the
                    // app details settings screen; Cancel just closes it.
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.permissions_required)
                            .setMessage(R.string.denied_permission)
                            .setPositiveButton(R.string.settings2, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                            // The settings URI is built from the activity's own
                                            // package name in the form package:<name>.
                                            Intent intent = new Intent(
                                                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                                    Uri.fromParts("package",getActivity().getPackageName(), null));
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            startActivity(intent);

                                }
                            })
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).setCancelable(false)
                            .create().show();
                }

            }
    }
    /**
     * Media read permissions that take the place of WRITE_EXTERNAL_STORAGE on API 33 and later, in
     * both onResume and the panel button.
     */
    String PERMISSIONS_33[] = {
            android.Manifest.permission.READ_MEDIA_IMAGES,
            android.Manifest.permission.READ_MEDIA_VIDEO,
            android.Manifest.permission.READ_MEDIA_AUDIO
    };
    /**
     * Returns false at the first permission that is not granted. A null context, a null array or
     * an empty array skips the loop and yields true.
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

    /**
     * Loads the list once when the view is created. The helper is closed straight after reading,
     * so no database connection stays open while the view lives.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        View rootView = inflater.inflate(R.layout.fragment_media_message, container, false);
        this.rootView = rootView;

        timelineRecyclerView = rootView.findViewById(R.id.recycler_view);
        timelineRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));

        MediaMessagesDatabaseHelper mediaMessagesDbHelper = new MediaMessagesDatabaseHelper(getContext());
        ArrayList mediaMessages = mediaMessagesDbHelper.getDeletedMediaMessages();
        mediaMessagesDbHelper.close();
        AudioMessageAdapter adapter = new AudioMessageAdapter(this, mediaMessages);
        this.adapter = adapter;
        RecyclerViewAttributes stickData = timelineRecyclerView.recyclerViewAttributes;
        // The sticky decoration is added only when recyclerViewAttributes is set. Otherwise the
        // timeline shows without it.
        if (stickData != null) {
            Context context = timelineRecyclerView.getContext();
            timelineRecyclerView.addItemDecoration(new StickyTimelineItemDecoration(context, adapter, stickData));
        }
        // The adapter is attached after the optional decoration, and the placeholder is decided at
        // once from the loaded count.
        this.timelineRecyclerView.setAdapter(this.adapter);

        updatePlaceholderVisibility();

        return this.rootView;
    }

    /**
     * Reads the count from whatever adapter the recycler holds now, so it reflects
     * updateMediaMessages and clear-all. For example, 0 items shows the placeholder and sets the
     * list to GONE, while 2 items does the reverse.
     */
    private void updatePlaceholderVisibility() {
        boolean showPlaceholder = timelineRecyclerView.getAdapter().getItemCount() <= 0;

        LinearLayout placeholderLayout = rootView.findViewById(R.id.placeholder_view);
        if (!showPlaceholder) {
            timelineRecyclerView.setVisibility(View.VISIBLE);
            placeholderLayout.setVisibility(View.GONE);
        } else {
            placeholderLayout.setVisibility(View.VISIBLE);
            timelineRecyclerView.setVisibility(View.GONE);
        }
    }

    /**
     * Only item counts are compared. If the adapter holds 3 messages and 4 rows are flagged
     * deleted, the list is reloaded; a change that keeps the count at 3 is not picked up.
     */
    @Override
    public final void onResume() {
        super.onResume();

        MediaMessagesDatabaseHelper mediaMessagesDbHelper = new MediaMessagesDatabaseHelper(getContext());

        AudioMessageAdapter adapter = (AudioMessageAdapter) this.timelineRecyclerView.getAdapter();
        boolean areMessageListsDifferent = false; // Reload when there is no adapter or its size differs from the database
        if (adapter != null) {
            int size = adapter.mediaMessagesList.size();
            String sql = "SELECT * FROM MediaMessages WHERE deleted = 1";
            // The count query runs directly on the helper's db field, and the cursor is closed as
            // soon as getCount is read.
            Cursor cursor = mediaMessagesDbHelper.db.rawQuery(sql, null);
            int count = cursor.getCount();
            cursor.close();
            if (size != count) {
                areMessageListsDifferent = true;
            }
        } else {
            areMessageListsDifferent = true;
        }

        if (areMessageListsDifferent) {
            ArrayList mediaMessages = mediaMessagesDbHelper.getDeletedMediaMessages();
            adapter.updateMediaMessages(mediaMessages);
            updatePlaceholderVisibility();
        }
        // The helper is closed only after both the count query and any reload have used it.
        mediaMessagesDbHelper.close();


        boolean permissionEnabled;
        // On API 33+ all three media permissions must be granted; older versions check only
        // WRITE_EXTERNAL_STORAGE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissionEnabled = hasPermissions(getActivity(), PERMISSIONS_33);

        } else {

            permissionEnabled = ContextCompat.checkSelfPermission(getActivity(), WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;


        }
        // Folder access is the second condition. The panel is hidden only when both the runtime
        // permission and the folder grant are present.
        boolean whatsappFolderPermissionEnabled = WhatsAppUtils.hasPermissionForWhatsAppFolder(getActivity());

        LinearLayout topPanelLayout = rootView.findViewById(R.id.top_panel_view);
        AppCompatButton topPanelButton = rootView.findViewById(R.id.top_panel_button);
        if (permissionEnabled && whatsappFolderPermissionEnabled) {
            topPanelLayout.setVisibility(View.GONE);
        } else {
            topPanelLayout.setVisibility(View.VISIBLE);

            // The button's listener is replaced on each resume so that it starts the step still
            // missing: runtime permissions first, then the folder picker.
            if (!permissionEnabled) {
                topPanelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

                            if (!hasPermissions(getActivity(), PERMISSIONS_33)) {
                                Log.e("abc" ,"=======hasPermissions====================");
                                // The API 33+ request goes through the activity with
                                // PERMISSION_ALL, and only while some media permission is still
                                // missing.
                                ActivityCompat.requestPermissions(
                                        getActivity(),
                                        PERMISSIONS_33,
                                        PERMISSION_ALL
                                );

                            }

                        } else {
                            // The older path asks through the fragment with code 500, which
                            // matches the first branch of onRequestPermissionsResult.
                            requestPermissions(new String[]{WRITE_EXTERNAL_STORAGE}, 500);

                        }

                    }
                });
            } else {
                topPanelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        requestStoragePermission();
                        Toast.makeText(getActivity(), getString(R.string.whatsapp_folder_permissions), Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }

    /**
     * The help item stays in the action bar until help has been opened once; after that the
     * "shown_help_mediamess" flag moves it to the overflow menu.
     */
    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.frag_media, menu);

        SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        if (defaultPreferences.getBoolean("shown_help_mediamess", false)) {
            menu.findItem(R.id.action_help).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        } else {
            menu.findItem(R.id.action_help).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Clear-all walks every row of MediaMessages, not only the rows flagged deleted, and hands the
     * cursor, positioned on each row, to DeleteMediaMessageFromDatabaseAndStorage. It then empties
     * the adapter and falls through to the superclass result.
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_clear_all) {
            MediaMessagesDatabaseHelper mediaMessagesDbHelper = new MediaMessagesDatabaseHelper(getContext());

            String sql = "SELECT * FROM MediaMessages";
            Cursor cursor = mediaMessagesDbHelper.db.rawQuery(sql, null);

            // moveToFirst returns false on an empty table, so the loop is skipped and only the
            // adapter reset runs.
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    mediaMessagesDbHelper.DeleteMediaMessageFromDatabaseAndStorage(cursor);
                    cursor.moveToNext();
                }
            }
            cursor.close();

            ((AudioMessageAdapter) timelineRecyclerView.getAdapter()).updateMediaMessages(new ArrayList<>());

            mediaMessagesDbHelper.close();

            updatePlaceholderVisibility();
        } else if (item.getItemId() == R.id.action_help) {
            SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
            // The flag is saved before the dialog opens, so the next menu inflation moves help to
            // the overflow menu.
            defaultPreferences.edit().putBoolean("shown_help_mediamess", true).apply();

            new AlertDialog.Builder(getContext())
                .setTitle(R.string.help)
                .setMessage(R.string.dialog_help_message_mediamessages)
                .create().show();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onMediaMessageRemoved() {
        updatePlaceholderVisibility();
    }

    /**
     * Request code 2296 is handled as an all-files-access result on API 30+: if access is granted,
     * the panel is hidden, otherwise a toast is shown. Any other request that returns RESULT_OK
     * with data is treated as the folder picker result, whatever its code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        if (requestCode == 2296) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
                if (Environment.isExternalStorageManager()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        if (!Environment.isExternalStorageManager()) {
                            try {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                                intent.addCategory("android.intent.category.DEFAULT");
                                intent.setData(Uri.parse(String.format("package:%s", getActivity().getApplicationContext().getPackageName())));
                                getActivity().startActivityForResult(intent, 2296);
                            } catch (Exception e) {
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                                getActivity().startActivityForResult(intent, 2296);
                            }

                        }else {    View topPanelLayout = rootView.findViewById(R.id.top_panel_view);
                            topPanelLayout.setVisibility(View.GONE);}


                    }}else{
                    Toast.makeText(getActivity(), "Allow permission for storage access!", Toast.LENGTH_SHORT).show();
                }
            }


        } else if (resultCode == Activity.RESULT_OK) {

            if (resultData != null) {
                Uri statusesFolderUri = resultData.getData();


                Log.d("TAG", "onActivityResult: "+statusesFolderUri.getPath());


                // Only the read grant is kept from the returned flags, so the persisted permission
                // covers reading even though the picker intent also asked for write access.
                int takeFlags = (resultData.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION));
    
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    ContentResolver contentResolver = getActivity().getContentResolver();
                    contentResolver.takePersistableUriPermission(statusesFolderUri, takeFlags);
                }

                // The picked tree URI is handed to WhatsAppUtils, which
                // hasPermissionForWhatsAppFolder consults on the next resume.
                WhatsAppUtils.savePermissionsForWAFolder(getActivity(), statusesFolderUri);

            }
        }
    }

    // Opens the document tree picker at the WhatsApp statuses folder
    private void requestStoragePermission() {
        StorageManager storageManager = (StorageManager) getActivity().getSystemService(Context.STORAGE_SERVICE);

        // target is already URL-encoded, with %2F for each slash, so it can follow the volume
        // prefix "%3A" directly.
        String target = getWhatsupFolder();


        Intent intent;
        // On API 29+ the system's initial URI for the primary volume is rewritten: "/root/"
        // becomes "/document/" and "%3A" plus target is appended. A URI ending in /root/primary
        // thus becomes /document/primary%3A followed by the target path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            intent = storageManager.getPrimaryStorageVolume().createOpenDocumentTreeIntent();
            Uri uri = intent.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI);

            String uriString = uri.toString();
            uriString = uriString.replace("/root/", "/document/");
            uriString += "%3A" + target;

            uri = Uri.parse(uriString);

            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri);
        } else {
            // Before API 29 the external storage documents URI for the primary volume is built by
            // hand from the same target.
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);

            Uri uri = Uri.parse("content://com.android.externalstorage.documents/document/primary%3A" + target);
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri);
        }

        // Read, write, persistable and prefix grants are requested so that the chosen tree and its
        // children can be kept across restarts.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);

        // The result returns through onActivityResult's RESULT_OK branch, where the URI is
        // persisted.
        startActivityForResult(intent, WhatsAppUtils.REQUEST_CODE_WA_FOLDER_PER);
    }

    /**
     * Prefers the statuses folder under Android/media when that directory exists on external
     * storage, and otherwise falls back to the WhatsApp/Media/.Statuses path at the volume root.
     * Both are returned encoded and relative to the volume root.
     */
    public static String getWhatsupFolder() {
        File file = new File(
                Environment.getExternalStorageDirectory()
                        + File.separator
                        + "Android/media/com.whatsapp/WhatsApp"
                        + File.separator
                        + "Media"
                        + File.separator
                        + ".Statuses");

        if (file.isDirectory()) {
            return "Android%2Fmedia%2Fcom.whatsapp%2FWhatsApp%2FMedia%2F.Statuses";
        }

        return "WhatsApp%2FMedia%2F.Statuses";
    }

}
