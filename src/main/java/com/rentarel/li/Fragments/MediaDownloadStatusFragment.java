/*
 * Shows two media lists: status files read through a saved document-tree URI, in a horizontal
 * list, and files from a downloads subfolder, in a three-column grid. onResume drives everything.
 * It checks the runtime permissions for the SDK level, then folder access. If a check fails, it
 * shows a top panel whose button starts the matching request. Results come back through
 * onRequestPermissionsResult and onActivityResult, which either re-run onResume or persist the
 * granted tree URI. Both adapters outlive a resume and are rebuilt only when their path lists
 * change, and updatePlaceholderVisibility swaps each empty list for its placeholder text.
 */
package com.rentarel.li.Fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rentarel.li.Adapters.MediaListAdapter;
import com.rentarel.li.Adapters.MediaListStatusAdapter;
import com.rentarel.li.R;
import com.rentarel.li.Utils.WhatsAppUtils;
import com.rentarel.li.WhatsAppMediaFolderObserver;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public final class MediaDownloadStatusFragment extends Fragment {

    /**
     * Both lists are found and given layout managers in onCreateView, but they get adapters only
     * in onResume, after every permission check passes.
     */
    RecyclerView statusesRecyclerView;
    RecyclerView downloadedRecyclerView;

    /**
     * These adapters stay null until the first onResume that passes every check.
     * updatePlaceholderVisibility reads both, so it must not run before that.
     */
    MediaListStatusAdapter myMediaListAdapter;
    MediaListAdapter downloadedAdapter;
    /**
     * Holds the latest populateGrid result and is replaced on each full onResume. A rebuilt status
     * adapter is handed this same list object.
     */
    private ArrayList statusesFilesArrayList = new ArrayList();
    /**
     * Request code for the media permission request made from the panel button;
     * onRequestPermissionsResult matches on it.
     */
    int PERMISSION_ALL = 101;

    /**
     * Checked only on API 33 (TIRAMISU) and above, where these media permissions apply. Lower
     * levels check WRITE_EXTERNAL_STORAGE instead.
     */
    String[] PERMISSIONS_33 = {
            Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.READ_MEDIA_VIDEO,
            Manifest.permission.READ_MEDIA_AUDIO
    };

    /**
     * Stops at the first permission that is not granted. A null context, a null array or an empty
     * array all return true, because the loop never runs.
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
     * Each list is hidden and its placeholder shown when its adapter holds no paths. The delete
     * callbacks also call this, so removing the last item brings the placeholder back.
     */
    public final void updatePlaceholderVisibility() {
        if (myMediaListAdapter.mediaFilePaths.size() > 0) {
            statusesRecyclerView.setVisibility(View.VISIBLE);
            getView().findViewById(R.id.placeholder_text_available).setVisibility(View.GONE);
        } else {
            statusesRecyclerView.setVisibility(View.GONE);
            getView().findViewById(R.id.placeholder_text_available).setVisibility(View.VISIBLE);
        }
        if (downloadedAdapter.paths.size() > 0) {
            downloadedRecyclerView.setVisibility(View.VISIBLE);
            getView().findViewById(R.id.placeholder_text_downloaded).setVisibility(View.GONE);
        } else {
            downloadedRecyclerView.setVisibility(View.GONE);
            getView().findViewById(R.id.placeholder_text_downloaded).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Collects the URI string of each entry in the saved tree. The result is empty when no URI is
     * saved or getFromSdcard rejects the tree.
     */
    public ArrayList<String> populateGrid() {
        Log.e("abc", "============populateGrid============");
        ArrayList<String> arrayList = new ArrayList<>();

        if (getFromSdcard() != null) {
            DocumentFile[] listFiles = getFromSdcard();
            for (int i = 0; i < listFiles.length; i++) {
                // The test runs on the whole URI string, so any entry whose URI contains
                // ".nomedia" anywhere is dropped. Subdirectories are not filtered out.
                if (!listFiles[i].getUri().toString().contains(".nomedia")) {
                    arrayList.add(listFiles[i].getUri().toString());
                }
            }
        }
        return arrayList;
    }


    /**
     * Returns the saved tree's listing, or null when no URI is stored under "MYURI"/"URI". It also
     * returns null when the tree is missing, is not a directory, or lacks read or write access, so
     * a read-only grant shows no statuses.
     */
    private DocumentFile[] getFromSdcard() {
        String treeUriString = getActivity().getSharedPreferences("MYURI", Context.MODE_PRIVATE).getString("URI", null);
        if (treeUriString != null) {
            DocumentFile fromTreeUri = DocumentFile.fromTreeUri(requireContext().getApplicationContext(), Uri.parse(treeUriString));
            if (fromTreeUri != null && fromTreeUri.exists() && fromTreeUri.isDirectory() && fromTreeUri.canRead() && fromTreeUri.canWrite()) {
                return fromTreeUri.listFiles();
            }
            return null;
        }
        return null;

    }

    /**
     * Returns absolute paths of plain files in dir, newest first. With isRecent true, only files
     * modified in the last day are kept. A null listFiles, from a missing or unreadable directory,
     * gives an empty list.
     */
    private ArrayList<String> getRecentOrAllFilesInDirectory(File dir, boolean isRecent) {
        ArrayList<String> arrayList = new ArrayList<>();

        dir.isDirectory();
        dir.exists();

        File[] listFiles = dir.listFiles();

        if (listFiles != null) {
            Arrays.sort(listFiles, new Comparator<File>() {
                // Sort files by last modified date, most recent first
                @Override
                public final int compare(File first, File second) {
                    // Negating the comparison sorts in descending order. For times 200 and 100,
                    // Long.compare gives a positive value, negation makes it negative, and the 200
                    // file comes first.
                    return -Long.compare(first.lastModified(), second.lastModified());
                }
            });

            Log.e("abc", "================listFiles.length======================" + listFiles.length);
            for (File file : listFiles) {
                if (!file.isDirectory()) {
                    // 86400000 ms is 24·60·60·1000, one day. The test is strict, so a file exactly
                    // one day old is left out.
                    if (isRecent && file.lastModified() > (System.currentTimeMillis() - 86400000L)) {
                        arrayList.add(file.getAbsolutePath());
                    } else if (!isRecent) {
                        arrayList.add(file.getAbsolutePath());
                    }
                    Log.e("abc", "================arrayList.size()=====================" + arrayList.size());
                }
            }
        }
        Log.e("abc", "================arrayList.size()=======1==============" + arrayList.size());
        return arrayList;
    }

    /**
     * For the media request code, a toast is shown if any of PERMISSIONS_33 is still denied. If
     * all are granted, the panel is hidden and onResume re-runs to load the lists. An empty
     * grantResults, as when the request is cancelled, does nothing.
     */
    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_ALL) {
            if (grantResults.length > 0 && requestCode == PERMISSION_ALL) {
                if (!hasPermissions(getActivity(), PERMISSIONS_33)) {
                    Toast.makeText(getContext(), R.string.permission_denied, Toast.LENGTH_SHORT).show();
                    return;
                } else if (ActivityCompat.checkSelfPermission(getActivity(), permissions[0]) == PackageManager.PERMISSION_GRANTED) {
                    getView().findViewById(R.id.top_panel_view).setVisibility(View.GONE);
                    onResume();
                    return;
                } else {
                    startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:com.rentarel.li")));
                    Toast.makeText(getContext(), R.string.please_enable_requested_permissions, Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            return;
        }
        // Request code 500 is the WRITE_EXTERNAL_STORAGE request made by the panel buttons. If a
        // rationale may still be shown, only a toast appears. If granted, the lists load.
        // Otherwise, meaning denied with no rationale, the app's system settings page opens.
        if (grantResults.length > 0 && requestCode == 500) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Toast.makeText(getContext(), R.string.permission_denied, Toast.LENGTH_SHORT).show();
            } else if (ActivityCompat.checkSelfPermission(getActivity(), permissions[0]) == PackageManager.PERMISSION_GRANTED) {
                getView().findViewById(R.id.top_panel_view).setVisibility(View.GONE);
                onResume();
            } else {
                startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:com.rentarel.li")));
                Toast.makeText(getContext(), R.string.please_enable_requested_permissions, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Only builds the views. Adapters are attached later in onResume, once access is confirmed.
     * setHasOptionsMenu makes onCreateOptionsMenu run for this fragment.
     */
    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        setHasOptionsMenu(true);
        View inflate = layoutInflater.inflate(R.layout.fragment_download_status, viewGroup, false);
        statusesRecyclerView = inflate.findViewById(R.id.recycler_available_statuses);
        statusesRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        downloadedRecyclerView = inflate.findViewById(R.id.recycler_downloaded_statuses);
        downloadedRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
        return inflate;
    }

    /**
     * Lists the children of parentUri through the content resolver. It returns the tree document
     * URI of the first child whose display name equals childName exactly, case included. It
     * returns null when nothing matches or any step throws.
     */
    public Uri findChildUriByName(Uri parentUri, String childName) {
        Uri childUri = null;
        Cursor cursor;
        String parentId = null;
        try {
            // A document URI carries its own document id, while a bare tree URI yields the tree
            // root's id. Either id serves as the parent for the children query.
            if (DocumentsContract.isDocumentUri(getActivity(), parentUri)) {
                parentId = DocumentsContract.getDocumentId(parentUri);
            } else {
                parentId = DocumentsContract.getTreeDocumentId(parentUri);
            }
            Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(parentUri, parentId);
            cursor = getActivity().getContentResolver().query(childrenUri, new String[]{
                    DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                    DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                    DocumentsContract.Document.MIME_TYPE_DIR
            }, null, null, null);
            // childUri stays null when no display name matches or when the query throws, for
            // example on a null cursor.
            while (cursor.moveToNext()) {
                String childId = cursor.getString(cursor.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_DOCUMENT_ID));
                String displayName = cursor.getString(cursor.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_DISPLAY_NAME));
                if (displayName.equals(childName)) {
                    // Found the child with the specified name
                    childUri = DocumentsContract.buildDocumentUriUsingTree(parentUri, childId);
                    break;
                }
            }

            // The cursor is closed only on the normal path. An exception skips this line and
            // returns null from the catch block.
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return childUri;
    }


    /**
     * Searches the saved tree for the first ".Statuses" directory at any depth. It then lists only
     * the media files directly inside that directory, not in its subfolders. The result is empty
     * when no URI is saved or no such folder exists.
     */
    public ArrayList<String> getUriList() {
        ArrayList<String> uriList = new ArrayList<>();
        String rootUriString = getActivity().getSharedPreferences("MYURI", Context.MODE_PRIVATE).getString("URI", null);
        if (rootUriString != null) {
            Uri rootUri = Uri.parse(rootUriString);
            DocumentFile rootDocument = DocumentFile.fromTreeUri(getActivity(), rootUri);
            DocumentFile statusesDirectory = findFirstStatusesFolder(rootDocument);
            if (statusesDirectory != null) {
                for (DocumentFile file : statusesDirectory.listFiles()) {
                    if (file.isFile() && isMediaFile(file)) {
                        uriList.add(file.getUri().toString());
                    }
                }
            }
        }
        return uriList;
    }

    /**
     * Method to find the first occurrence of a ".Statuses" folder in any depth
     */
    public static DocumentFile findFirstStatusesFolder(DocumentFile directory) {
        // Check if the current directory contains ".Statuses"
        DocumentFile statusesFolder = directory.findFile(".Statuses");
        // A plain file named ".Statuses" fails isDirectory, so the search goes on into the
        // children.
        if (statusesFolder != null && statusesFolder.isDirectory()) {
            return statusesFolder;
        }

        // Otherwise, check each child folder recursively
        for (DocumentFile file : directory.listFiles()) {
            // The search is depth-first and checks a direct child before going deeper. For
            // root/A/B/.Statuses and root/C/.Statuses, with A listed before C, A is searched fully
            // first, so the folder under A/B is returned.
            if (file.isDirectory()) {
                DocumentFile result = findFirstStatusesFolder(file);
                if (result != null) {
                    return result;
                }
            }
        }

        // Return null if no ".Statuses" folder is found
        return null;
    }

    /**
     * The name is lowercased, so "IMG.JPG" matches. The pattern must end with the extension, so
     * "clip.mp4.tmp" is rejected. A null name returns false.
     */
    private boolean isMediaFile(DocumentFile file) {
        String fileName = file.getName();
        if (fileName == null) {
            return false;
        }
        fileName = fileName.toLowerCase();
        return fileName.matches(".*\\.(jpg|jpeg|png|gif|mp4|mov|avi|mkv)$");
    }
    @Override
    public final void onResume() {
        super.onResume();

        // The checks run in order: runtime permission for the SDK level, then folder access. Each
        // failed check shows the top panel, points its button at the matching request, and returns
        // before any list is loaded or changed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (!hasPermissions(getActivity(), PERMISSIONS_33)) {
                getView().findViewById(R.id.top_panel_view).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.top_panel_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            if (!hasPermissions(getActivity(), PERMISSIONS_33)) {
                                Log.e("abc", "=======hasPermissions====================");
                                ActivityCompat.requestPermissions(
                                        getActivity(),
                                        PERMISSIONS_33,
                                        PERMISSION_ALL
                                );
                            }
                        } else {
                            requestPermissions(
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    500
                            );
                        }
                    }
                });
                // Returning here leaves any earlier adapters and list contents on screen
                // unchanged.
                return;
            }
        } else if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            getView().findViewById(R.id.top_panel_view).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.top_panel_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    requestPermissions(
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            500
                    );
                }
            });
            return;
        }
        // The third check covers access to the status folder. Its button opens the document-tree
        // picker, and the result is handled in onActivityResult.
        if (!WhatsAppUtils.hasPermissionForWhatsAppFolder(getActivity())) {
            getView().findViewById(R.id.top_panel_view).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.top_panel_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    requestStoragePermission();
                    Toast.makeText(getActivity(), getString(R.string.whatsapp_folder_permissions), Toast.LENGTH_LONG).show();
                }
            });
            return;
        }
        // Every check has passed, so the permission panel is hidden before the lists are built.
        getView().findViewById(R.id.top_panel_view).setVisibility(View.GONE);
        String statusesPath = WhatsAppMediaFolderObserver.getWhatsappMediaFolder() + "/.Statuses";
        String whatsupFolder = getWhatsupFolder();
        Log.e("abc", "=============a===========" + statusesPath);
        Log.e("abc", "=============whatsupFolder===========" + whatsupFolder);
        WhatsAppUtils.hasMediaPermissions(getActivity());
        Log.e("abc", "================statusesFilesArrayList.size()===getRecentOrAllFilesInDirectory====================" + statusesFilesArrayList.size());
        // The status list comes from the saved document tree through populateGrid, not from a
        // plain file path.
        statusesFilesArrayList = populateGrid();
        Log.e("abc", "================statusesFilesArrayList.size()=======populateGrid================" + statusesFilesArrayList.size());

        boolean downloadedChanged = false;
        boolean statusesChanged = true;
        // The status adapter is rebuilt only when the list changed. statusesChanged starts true and
        // drops to false only if an adapter exists, has the same size, and every path matches in
        // order. So [a,b] against [a,b] keeps the adapter; [b,a] or [a] replaces it.
        if (myMediaListAdapter != null && myMediaListAdapter.mediaFilePaths.size() == statusesFilesArrayList.size()) {
            int i = 0;
            while (true) {
                if (i >= myMediaListAdapter.mediaFilePaths.size()) {
                    statusesChanged = false;
                    break;
                } else if (!((String) statusesFilesArrayList.get(i)).equals(myMediaListAdapter.getImgPath(i))) {
                    break;
                } else {
                    i++;
                }
            }
        }
        Log.e("abc", "================b=======================" + statusesChanged);

        Log.e("abc", "==============statusesFilesArrayList.size()=====================" + statusesFilesArrayList.size());

        // A new status adapter gets a delete callback, so removing an item updates the
        // placeholders without waiting for the next resume.
        if (statusesChanged) {
            myMediaListAdapter = new MediaListStatusAdapter(getContext(), statusesFilesArrayList);
            myMediaListAdapter.MediaListCallback = new MediaListStatusAdapter.StatusDeleteListener() {
                @Override
                public final void onDeleted() {
                    updatePlaceholderVisibility();
                }
            };
            statusesRecyclerView.setAdapter(myMediaListAdapter);
        }
        // The downloaded list is the full, newest-first listing of the "WAMR/WAMR Status" folder
        // under the public Downloads directory. Touching a file changes the order, which counts as
        // a change below.
        String downloadedPath = Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DOWNLOADS;
        ArrayList<String> recentOrAllFilesInDirectory = getRecentOrAllFilesInDirectory(new File(downloadedPath + "/WAMR/WAMR Status"), false);
        // This mirrors the status check, but downloadedChanged starts false and turns true when
        // there is no adapter, the sizes differ, or any path differs. A new adapter is made only
        // then, so an unchanged folder keeps its scroll position.
        if (downloadedAdapter != null && downloadedAdapter.paths.size() == recentOrAllFilesInDirectory.size()) {
            int i = 0;
            while (true) {
                if (i >= downloadedAdapter.paths.size()) {
                    break;
                } else if (!recentOrAllFilesInDirectory.get(i).equals(downloadedAdapter.getImgPath(i))) {
                    downloadedChanged = true;
                    break;
                } else {
                    i++;
                }
            }
        } else {
            downloadedChanged = true;
        }
        if (downloadedChanged) {
            downloadedAdapter = new MediaListAdapter(getContext(), recentOrAllFilesInDirectory);
            downloadedAdapter.deleteListener = new MediaListAdapter.DeleteListener() {
                @Override
                public void onDeleted() {
                    updatePlaceholderVisibility();
                }
            };
            downloadedRecyclerView.setAdapter(downloadedAdapter);
        }
        // Runs on every full resume, even when neither adapter was rebuilt, so the visibility
        // always matches the current path lists.
        updatePlaceholderVisibility();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }

    /**
     * Builds an open-document-tree intent that starts the picker at the status folder. The chosen
     * tree comes back to onActivityResult, which persists access to it.
     */
    private void requestStoragePermission() {
        Intent intent;
        StorageManager storageManager = (StorageManager) getActivity().getSystemService(Context.STORAGE_SERVICE);
        Uri uri = null;
        String whatsapp_folder_path = getWhatsupFolder();
        // On Q and above, the system's initial URI is changed from a root URI to a document URI.
        // Then "%3A", a percent-encoded colon, and the encoded relative path are appended, so
        // ".../root/X" becomes ".../document/X%3A" plus the path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            intent = storageManager.getPrimaryStorageVolume().createOpenDocumentTreeIntent();
            Uri initialUri = intent.getParcelableExtra("android.provider.extra.INITIAL_URI");
            String treeUri = initialUri.toString().replace("/root/", "/document/");
            uri = Uri.parse(treeUri + "%3A" + whatsapp_folder_path);
            intent.putExtra("android.provider.extra.INITIAL_URI", uri);
        } else {
            intent = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
            // Below Q there is no system initial URI, so a fixed document URI on the primary
            // external-storage volume is built from the same relative path.
            uri = Uri.parse("content://com.android.externalstorage.documents/document/primary%3A" + whatsapp_folder_path);
            intent.putExtra("android.provider.extra.INITIAL_URI", uri);
        }
        // Read, write, prefix and persistable grant flags are requested together, so the returned
        // grant can cover the whole tree and later be persisted.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        startActivityForResult(intent, WhatsAppUtils.REQUEST_CODE_WA_FOLDER_PER);
    }

    /**
     * Returns a relative path with each slash encoded as %2F, ready to append to a document id.
     * The longer path is used when that directory exists on external storage; otherwise the
     * shorter one is used.
     */
    public static String getWhatsupFolder(){
        String file = Environment.getExternalStorageDirectory() + File.separator + "Android/media/com.whatsapp/WhatsApp" + File.separator + "Media" + File.separator + ".Statuses";
        File f = new File(file);
        if (f.isDirectory())
            return "Android%2Fmedia%2Fcom.whatsapp%2FWhatsApp%2FMedia%2F.Statuses";
        return "WhatsApp%2FMedia%2F.Statuses";
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.frag_default, menu);
        // Help shows in the action bar, if there is room,
        // until it has been opened once.
        if (PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("shown_help_statuses", false)) {
            menu.findItem(R.id.action_help).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        } else {
            menu.findItem(R.id.action_help).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    /**
     * Items other than help go to the default handling. Help records the shown flag before opening
     * its dialog, so the next menu creation moves the item out of the action bar.
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() != R.id.action_help) {
            return super.onOptionsItemSelected(menuItem);
        }
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putBoolean("shown_help_statuses", true).apply();
        new AlertDialog.Builder(getContext()).setTitle(R.string.help).setMessage(R.string.dialog_help_message_statuses).create().show();
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Request code 2296 handles all-files access on API R (30) and above. If access is
        // granted, the panel is hidden and the lists are reloaded; if not, a toast asks for it.
        // Below R this result is ignored.
        if (requestCode == 2296) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (Environment.isExternalStorageManager()) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || Environment.isExternalStorageManager()) {
                        getView().findViewById(R.id.top_panel_view).setVisibility(View.GONE);
                        onResume();
                        return;
                    }
                    try {
                        Intent allFilesAccessIntent = new Intent("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION");
                        allFilesAccessIntent.addCategory("android.intent.category.DEFAULT");
                        allFilesAccessIntent.setData(Uri.parse(String.format("package:%s", getActivity().getApplicationContext().getPackageName())));
                        getActivity().startActivityForResult(allFilesAccessIntent, 2296);
                        return;
                    } catch (Exception e) {
                        Intent fallbackIntent = new Intent();
                        fallbackIntent.setAction("android.settings.MANAGE_ALL_FILES_ACCESS_PERMISSION");
                        getActivity().startActivityForResult(fallbackIntent, 2296);
                        return;
                    }
                } else {
                    Toast.makeText(getActivity(), "Allow permission for storage access!", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            return;
        } else if (resultCode == Activity.RESULT_OK && intent != null) {
            Uri data = intent.getData();
            Log.d("TAG", "onActivityResult: " + data.getPath());
            // The read and write grant bits (1 and 2) of the returned flags are kept, so the
            // persisted permission covers both, as getFromSdcard needs.
            int flags = intent.getFlags() & 3;
            // Persisting the grant keeps access to the tree after restarts, so getFromSdcard can
            // reopen it later. The fragment resumes after the picker closes, so onResume re-runs
            // its checks.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                getActivity().getContentResolver().takePersistableUriPermission(data, flags);
            }
            WhatsAppUtils.savePermissionsForWAFolder(getActivity(), data);
            return;
        }
        return;
    }

}
