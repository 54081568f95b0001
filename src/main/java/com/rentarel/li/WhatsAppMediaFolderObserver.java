/*
 * Sets up one FileObserver per folder in WhatsAppUtils.WA_FOLDERS under WhatsApp's media folder,
 * each tied to that folder's media type. Every event on a file whose name does not start with a
 * dot goes to onFileEvent, which opens MediaMessagesDatabaseHelper for that one event. A delete or
 * a move out marks the file's rows deleted. Any other event copies the file into the app's files
 * and saves or revives its row. Nothing is watched until startWatching is called, and it continues
 * until stopWatching.
 */
package com.rentarel.li;

import android.content.Context;
import android.os.Environment;
import android.os.FileObserver;

import com.rentarel.li.Utils.FileUtils;
import com.rentarel.li.Utils.MediaMessagesDatabaseHelper;
import com.rentarel.li.Utils.WhatsAppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

/**
 * Watches the WhatsApp media folders. A new or rewritten file is copied into the app's files and
 * recorded in MediaMessages; when WhatsApp's file is deleted, its record is marked deleted, so the
 * copy shows in the deleted-media tab.
 */
public final class WhatsAppMediaFolderObserver {
    private final Context context;
    private final ArrayList<FileObserver> observers = new ArrayList<>();

    public WhatsAppMediaFolderObserver(Context context) {
        // Holds the application context, so this object does not keep the caller's Activity.
        this.context = context.getApplicationContext();
        for (String folder : WhatsAppUtils.WA_FOLDERS) {
            final String path = getWhatsappMediaFolder() + File.separator + folder;
            final int type = WhatsAppUtils.getMediaType(path);
            observers.add(new FileObserver(path, FileObserver.CREATE | FileObserver.MODIFY | FileObserver.CLOSE_WRITE
                    | FileObserver.MOVED_TO | FileObserver.DELETE | FileObserver.MOVED_FROM) {
                @Override
                public void onEvent(int event, String name) {
                    // Names starting with a dot, such as hidden files, are skipped.
                    if (name != null && !name.startsWith(".")) {
                        // The mask strips extra flag bits such as the directory bit, so the
                        // equality checks in onFileEvent see the bare event.
                        onFileEvent(event & FileObserver.ALL_EVENTS, new File(path, name), type);
                    }
                }
            });
        }
    }

    /**
     * WhatsApp's media folder: under Android/media on newer WhatsApp versions, else at the top
     * of the shared storage.
     */
    public static String getWhatsappMediaFolder() {
        File scoped = new File(Environment.getExternalStorageDirectory(), "Android/media/com.whatsapp/WhatsApp/Media");
        if (scoped.isDirectory()) {
            return scoped.getAbsolutePath();
        }
        return Environment.getExternalStorageDirectory() + File.separator + "WhatsApp/Media";
    }

    void onFileEvent(int event, File file, int type) {
        MediaMessagesDatabaseHelper db = new MediaMessagesDatabaseHelper(context);
        // A file moved out of the folder counts as deleted, just as a removal does.
        if (event == FileObserver.DELETE || event == FileObserver.MOVED_FROM) {
            db.markDeleted(file.getName(), type);
        } else if (file.isFile()
                && FileUtils.CopyFile(file, new File(MediaMessagesDatabaseHelper.getCopyPath(context, type, file.getName())))) {
            MediaMessagesDatabaseFormat message = new MediaMessagesDatabaseFormat();
            message.sender = "";
            message.mediaFileName = file.getName();
            message.mediaFileType = type;
            message.fileDate = new Date(file.lastModified());
            // messageDate is when the event was handled; the file's own time goes into fileDate.
            message.messageDate = new Date();
            db.saveMediaMessage(message);
        }
        db.close();
    }

    public void startWatching() {
        for (FileObserver observer : observers) {
            observer.startWatching();
        }
    }

    public void stopWatching() {
        for (FileObserver observer : observers) {
            observer.stopWatching();
        }
    }
}
