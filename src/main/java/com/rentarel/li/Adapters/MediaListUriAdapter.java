/*
 * Shows media items given as content URIs as circular thumbnails, opens the tapped one in
 * MediaViewerActivity and deletes it through the ContentResolver on long press. Each row captures
 * its URI when bound, and the click and long-click listeners use that captured value. The caller's
 * list is only changed after the provider reports at least one deleted row. A successful delete
 * then asks the media scanner to rescan the item and calls the optional callback set through
 * setCallback.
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
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.rentarel.li.MediaViewerActivity;
import com.rentarel.li.R;

import java.util.ArrayList;

public final class MediaListUriAdapter extends RecyclerView.Adapter<MediaListUriAdapter.ViewHolder> {
    /**
     * Held by reference, so a successful delete also removes the URI from the caller's list.
     */
    private ArrayList<Uri> mMediaUris;
    private Context mContext;
    /**
     * Stays null until setCallback is called; deletions are then not reported.
     */
    private AbstractCallback mCallback;

    public interface AbstractCallback {
        void onMediaDeleted();
    }

    public MediaListUriAdapter(Context context, ArrayList<Uri> mediaUris) {
        mContext = context;
        mMediaUris = mediaUris;
    }

    /**
     * Passing null turns off the deletion notification.
     */
    public void setCallback(AbstractCallback callback) {
        this.mCallback = callback;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_status_available, parent, false);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The URI is captured at bind time, so both listeners act on the item this row was bound
        // to, not on a position that may change later.
        final Uri mediaUri = mMediaUris.get(position);

        // Load the media preview into the ImageView
        Glide.with(mContext)
                .load(mediaUri)
                .centerCrop()
                .transition(new DrawableTransitionOptions().crossFade())
                .apply(RequestOptions.circleCropTransform())
                .into(holder.imageView);

        // Open preview activity when preview is clicked
        holder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Every row uses the item_status_available layout, so viewType is ignored.
                Intent intent = new Intent(mContext, MediaViewerActivity.class);
                // The viewer receives the URI as a string under "path", like the path-based
                // adapters.
                intent.putExtra("path", mediaUri.toString());
                mContext.startActivity(intent);
            }
        });

        // Show long click options
        holder.imageView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);

                // The dialog has exactly one item, so option is 0 only when Delete is chosen.
                alertDialogBuilder.setItems(new String[]{mContext.getString(R.string.delete)}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int option) {
                        if (option == 0) {
                            // Delete the media
                            int rowsDeleted = mContext.getContentResolver().delete(mediaUri, null, null);
                            // ContentResolver.delete returns the number of rows removed. A result
                            // of 0 means the provider deleted nothing, and then the list is left
                            // unchanged.
                            boolean deleted = rowsDeleted > 0;

                            if (!deleted) {
                                // Report that the deletion failed
                                Toast.makeText(mContext, "Error: can't delete media", Toast.LENGTH_SHORT).show();
                                return;
                            }

                            // Remove item from data set and update UI
                            mMediaUris.remove(mediaUri);
                            // notifyDataSetChanged rebinds every row, so each row picks up a fresh
                            // captured URI for its new position.
                            notifyDataSetChanged();

                            // Broadcast the deleted media
                            MediaScannerConnection.scanFile(mContext, new String[]{mediaUri.getPath()}, null, null);
                            mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, mediaUri));

                            // The callback runs after the list shrinks, so the owner sees the new
                            // item count.
                            if (mCallback != null) {
                                // Notify handler of the removed item
                                mCallback.onMediaDeleted();
                            }
                        }
                    }
                });

                alertDialogBuilder.create().show();
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        // The count follows the shared list, which shrinks only on a successful delete.
        return mMediaUris.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;

        ViewHolder(View itemView) {
            super(itemView);
            this.imageView = itemView.findViewById(R.id.img);
        }
    }
}
