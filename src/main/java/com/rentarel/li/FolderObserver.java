/*
 * Logs files that disappear from a watched folder. Once registered on the folder URI, each change
 * notification makes onChange query the changed URI, rebuild a file path from each row's display
 * name under the folder's path, and log any file that no longer exists. register must be called
 * before any callback arrives, and unregister stops them.
 */
package com.rentarel.li;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;

public class FolderObserver extends ContentObserver {
    private static final String TAG = "FolderObserver";
    private final Context context;
    private final Uri folderUri;
    /**
     * Looper-backed handler: the first constructor builds one on its own new thread, and the
     * second keeps the caller's.
     */
    private final Handler handler;

    public FolderObserver(Context context, Uri folderUri) {
        // The superclass gets no handler here; the handler built below is kept only in the field.
        super(null);
        this.context = context;
        this.folderUri = folderUri;

        // The thread is started before getLooper() is called, so its looper exists when the
        // Handler is built.
        HandlerThread handlerThread = new HandlerThread("FolderObserver");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    public FolderObserver(Context context, Uri folderUri, Handler handler) {
        // Here the same handler goes to the superclass, so change callbacks are dispatched on its
        // looper.
        super(handler);
        this.context = context;
        this.folderUri = folderUri;
        this.handler = handler;
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        Log.d(TAG, "onChange()");
        // Queries the changed URI with no projection, selection or sort, so every row it returns
        // is scanned.
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String fileName = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME));
                // Joins the folder path and the row's name; for example, folder path /a/b and name
                // c.jpg check /a/b/c.jpg. A missing file is only logged.
                File file = new File(folderUri.getPath() + "/" + fileName);
                if (!file.exists()) {
                    Log.d(TAG, "File " + fileName + " has been deleted.");
                }
            }
            cursor.close();
        }
    }

    public void register() {
        // Passing true for descendants means changes under any child URI of the folder also reach
        // onChange.
        context.getContentResolver().registerContentObserver(folderUri, true, this);
    }

    public void unregister() {
        context.getContentResolver().unregisterContentObserver(this);
    }

}
