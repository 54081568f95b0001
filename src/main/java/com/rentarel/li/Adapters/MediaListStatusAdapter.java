/*
 * Shows a list of media file paths as circular thumbnails, opens the tapped one in
 * MediaViewerActivity and offers a single Delete action on long press. onBindViewHolder loads each
 * preview with Glide and attaches the click and long-click listeners to the row's ImageView. The
 * mediaFilePaths list is shared with the caller and shrinks on delete. After a delete the optional
 * MediaListCallback is notified, so the owner can update any state that depends on the list.
 */
package com.rentarel.li.Adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.rentarel.li.MediaViewerActivity;
import com.rentarel.li.R;

import java.io.File;
import java.util.ArrayList;

public final class MediaListStatusAdapter extends RecyclerView.Adapter<MediaListStatusAdapter.StatusViewHolder> {
    Context context;
    /**
     * Held by reference, so the deletes below also change the caller's list.
     */
    public ArrayList<String> mediaFilePaths;
    /**
     * Optional; when it is null, deletions simply go unreported.
     */
    public StatusDeleteListener MediaListCallback;

    public interface StatusDeleteListener {
        void onDeleted();
    }
    public MediaListStatusAdapter(Context context, ArrayList<String> mediaFilePaths){
        this.context = context;
        this.mediaFilePaths = mediaFilePaths;
    }
    
    /**
     * Returns the path at position n; an n outside 0 to size minus 1 throws
     * IndexOutOfBoundsException.
     */
    public final String getImgPath(int n) {
        return this.mediaFilePaths.get(n);
    }
    
    public final int getItemCount() {
        return this.mediaFilePaths.size();
    }
    
    /**
     * Every row uses the item_status_available layout, so the view type n is ignored.
     */
    public final StatusViewHolder onCreateViewHolder(ViewGroup vg, int n) {
        return new StatusViewHolder(LayoutInflater.from(vg.getContext()).inflate(R.layout.item_status_available, vg, false));
    }
    
    public final void onBindViewHolder(StatusViewHolder holder, final int n) {
        // No override size is set here, so Glide sizes the load to the target view. The image is
        // then center-cropped and circle-cropped and fades in.
        RequestBuilder request = Glide.with(this.context).load(this.mediaFilePaths.get(n));
        request.centerCrop();
        request.transition((new DrawableTransitionOptions()).crossFade());
        request.apply(RequestOptions.circleCropTransform());
        request.into(holder.imageView);
        // Listeners are set again on every bind, replacing those left by the item that used this
        // recycled holder before.
        holder.imageView.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                Intent intent = new Intent(MediaListStatusAdapter.this.context, MediaViewerActivity.class);
                // Looks up the current adapter position at click time, because n goes stale after
                // earlier rows are removed. A row on its way out has none.
                if (holder.getAdapterPosition() == RecyclerView.NO_POSITION)
                    return;
                String path = MediaListStatusAdapter.this.mediaFilePaths.get(holder.getAdapterPosition());
                intent.putExtra("path", path);
                MediaListStatusAdapter.this.context.startActivity(intent);
            }
        });
        holder.imageView.setOnLongClickListener(new View.OnLongClickListener() {
            public final boolean onLongClick(View v) {
                // The dialog has exactly one item, so which is 0 only when Delete is chosen.
                AlertDialog.Builder builder = (new AlertDialog.Builder(MediaListStatusAdapter.this.context)).setItems(new String[]{MediaListStatusAdapter.this.context.getString(R.string.delete)}, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            File file = new File(MediaListStatusAdapter.this.mediaFilePaths.get(holder.getAdapterPosition()));
                            // The delete is attempted only for a file that exists and is writable.
                            // Otherwise, or when it fails, a toast is shown.
                            if(file.exists() && file.canWrite() && file.delete()){
                                // Scanning the now-missing path lets the media store drop its
                                // entry, so other apps stop listing the file.
                                MediaScannerConnection.scanFile(MediaListStatusAdapter.this.context, new String[]{file.getAbsolutePath()}, (String[])null, (MediaScannerConnection.OnScanCompletedListener)null);
                                MediaListStatusAdapter.this.context.sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.fromFile(file)));
                            } else {
                                Toast.makeText(MediaListStatusAdapter.this.context, "Error: can't read or file doesn't exist", Toast.LENGTH_SHORT).show();
                            }
                            // remove(Object) removes the first entry equal to this path, so if the
                            // same path appears twice, the earliest copy is the one removed.
                            MediaListStatusAdapter.this.mediaFilePaths.remove(MediaListStatusAdapter.this.mediaFilePaths.get(holder.getAdapterPosition()));
                            // notifyItemRemoved updates only this row, letting RecyclerView
                            // animate it out instead of rebinding every row.
                            MediaListStatusAdapter.this.notifyItemRemoved(holder.getAdapterPosition());
                            // The callback runs after the list and view are updated, so the owner
                            // sees the new item count.
                            if(MediaListStatusAdapter.this.MediaListCallback != null)
                                MediaListStatusAdapter.this.MediaListCallback.onDeleted();
                        }

                    }
                });
                AlertDialog it = builder.create();
                it.show();
                return true;
            }
        });
    }
    
    class StatusViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        
        StatusViewHolder(View item) {
            super(item);
            this.imageView = item.findViewById(R.id.img);
        }
    }
}
