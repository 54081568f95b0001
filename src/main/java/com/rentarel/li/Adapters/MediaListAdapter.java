/*
 * Shows a list of media file paths as thumbnails, opens the tapped one in MediaViewerActivity and
 * offers a single Delete action on long press. onBindViewHolder loads each thumbnail with Glide
 * and attaches both listeners to the row's ImageView. The paths list is shared with the caller and
 * shrinks on each delete. After a delete the optional deleteListener is called, so the owner can
 * react once the row is gone.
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
import com.rentarel.li.MediaViewerActivity;
import com.rentarel.li.R;

import java.io.File;
import java.util.ArrayList;

public final class MediaListAdapter extends RecyclerView.Adapter<MediaListAdapter.ImageViewHolder> {
    Context context;
    /**
     * Held by reference, so removing an entry on delete also shortens the caller's list.
     */
    public ArrayList<String> paths;
    
    public interface DeleteListener {
        void onDeleted();
    }
    
    /**
     * Optional; when it is null, deletions simply go unreported.
     */
    public DeleteListener deleteListener;
    
    public MediaListAdapter(Context context, ArrayList<String> paths){
        this.context = context;
        this.paths = paths;
    }
    
    /**
     * Returns the path at position n; an n outside 0 to size minus 1 throws
     * IndexOutOfBoundsException.
     */
    public final String getImgPath(int n) {
        return this.paths.get(n);
    }
    
    public final int getItemCount() {
        return this.paths.size();
    }
    
    /**
     * Every row uses the same layout, so the view type n is ignored.
     */
    public final MediaListAdapter.ImageViewHolder onCreateViewHolder(ViewGroup vg, int n) {
        return new MediaListAdapter.ImageViewHolder(LayoutInflater.from(vg.getContext()).inflate(R.layout.item_status_downloaded, vg, false));
    }
    
    public final void onBindViewHolder(MediaListAdapter.ImageViewHolder holder, final int n) {
        // The thumbnail is decoded at 300 by 400 px, center-cropped and cross-faded in, and
        // skipMemoryCache(true) keeps it out of Glide's memory cache.
        RequestBuilder request = Glide.with(this.context).load(paths.get(n)).override(300, 400);
        request.centerCrop();
        request.skipMemoryCache(true);
        request.transition((new DrawableTransitionOptions()).crossFade());
        request.into(holder.imageView);
        // Listeners are set again on every bind, replacing those left by whichever item used this
        // recycled holder before.
        holder.imageView.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                Intent intent = new Intent(MediaListAdapter.this.context, MediaViewerActivity.class);
                // The position is read at click time, so a row that has shifted after earlier
                // deletions still opens its own path.
                String path = MediaListAdapter.this.paths.get(holder.getAdapterPosition());
                intent.putExtra("path",path );
                MediaListAdapter.this.context.startActivity(intent);
            }
        });
        holder.imageView.setOnLongClickListener(new View.OnLongClickListener() {
            public final boolean onLongClick(View v) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(MediaListAdapter.this.context);
                // The dialog has exactly one item, so which is 0 only when Delete is chosen.
                dialog.setItems(new String[]{MediaListAdapter.this.context.getString(R.string.delete)}, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            File file = new File(MediaListAdapter.this.paths.get(holder.getAdapterPosition()));
                            // The path is rescanned only when the delete succeeded. Otherwise a
                            // toast is shown.
                            if(file.exists() && file.canWrite() && file.delete()){
                                MediaScannerConnection.scanFile(MediaListAdapter.this.context, new String[]{file.getAbsolutePath()}, (String[])null, (MediaScannerConnection.OnScanCompletedListener)null);
                                MediaListAdapter.this.context.sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.fromFile(file)));
                            } else {
                                Toast.makeText(MediaListAdapter.this.context, "Error: can't read or file doesn't exist", Toast.LENGTH_SHORT).show();
                            }
                            // The entry leaves the list whether or not the file delete succeeded;
                            // a file that was already missing also drops out of the view.
                            MediaListAdapter.this.paths.remove(holder.getAdapterPosition());
                            // notifyItemRemoved updates only this row, letting RecyclerView
                            // animate the removal instead of rebinding the whole list.
                            MediaListAdapter.this.notifyItemRemoved(holder.getAdapterPosition());
                            if(MediaListAdapter.this.deleteListener != null) {
                                MediaListAdapter.this.deleteListener.onDeleted();
                            }
                        }
                    }
                });
                
                AlertDialog it = dialog.create();
                it.show();
                return true;
            }
        });
    }
    
    class ImageViewHolder extends RecyclerView.ViewHolder{
        ImageView imageView;
        
        ImageViewHolder(View itemView) {
            super(itemView);
            this.imageView = itemView.findViewById(R.id.img);
        }
    }
}
