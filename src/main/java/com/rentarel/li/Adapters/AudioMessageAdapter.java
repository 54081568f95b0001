/*
 * Binds stored media messages to a RecyclerView timeline with three row layouts: media with a
 * thumbnail, audio with its own playback, and documents. Each row's file path is rebuilt from the
 * files directory, a folder chosen by mediaFileType and the file name. The adapter also answers
 * the sticky timeline decoration: itemIndices holds the positions where each date section starts,
 * recomputed from database counts whenever the list changes. Deletion goes through
 * removeMediaMessageAtIndex, which removes the database row and stored file, updates list and
 * sections, then notifies RecyclerView and the fragment. Audio rows own a MediaPlayer and Handler
 * that onViewRecycled releases.
 */
package com.rentarel.li.Adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.android.exoplayer2.Player;
import com.rentarel.li.Fragments.MediaMessageTimelineFragment;
import com.rentarel.li.ListItem;
import com.rentarel.li.MediaMessagesDatabaseFormat;
import com.rentarel.li.MediaViewerActivity;
import com.rentarel.li.R;
import com.rentarel.li.Utils.DateTimeUtils;
import com.rentarel.li.Utils.FileUtils;
import com.rentarel.li.Utils.MediaMessagesDatabaseHelper;
import com.rentarel.li.Utils.WhatsAppUtils;
import com.rentarel.li.exoPlayer;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import xyz.sangcomz.stickytimelineview.StickyTimelineItemDecoration;
import xyz.sangcomz.stickytimelineview.model.SectionInfo;

public final class AudioMessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements  StickyTimelineItemDecoration.SectionCallback {
    /**
     * Taken from the fragment at construction; used for Glide, intents, resources and every
     * database helper opened here.
     */
    Context ctx;
    /**
     * Adapter positions where a date section begins, ascending; replaced wholesale by
     * calculateItemIndices, never edited in place.
     */
    private ArrayList<Integer> itemIndices = new ArrayList<>();
    /**
     * Backing list that all positions index into; updateMediaMessages swaps the reference and
     * removals shrink it in place.
     */
    public ArrayList<MediaMessagesDatabaseFormat> mediaMessagesList;
    /**
     * The owning fragment, told after each removal has been notified to RecyclerView.
     */
    ActionCallback actionCallback;
    /**
     * Shared player that audio rows compare by currentPath to decide their play or pause icon and
     * progress monitoring.
     */
    exoPlayer player;


    /**
     * The fragment serves both as context source and as ActionCallback; the section starts are
     * computed once here from the deleted-message date counts before any bind.
     */
    public AudioMessageAdapter(MediaMessageTimelineFragment fragment, ArrayList<MediaMessagesDatabaseFormat> list) {
        this.ctx = fragment.getContext();
        this.mediaMessagesList = list;
        this.player=new exoPlayer(ctx);
        this.actionCallback = fragment;
        MediaMessagesDatabaseHelper db = new MediaMessagesDatabaseHelper(ctx);
        calculateItemIndices(db.getDeletedMessageDates());
        db.close();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Values come from getItemViewType: 1 is the thumbnail layout, 2 audio, 3 document.
        switch (viewType) {
            case 3:
                return new FileViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.balloon_message_in_doc, parent, false));
            case 1:
                return new AudioMessageViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.balloon_message_in_media, parent, false));
            case 2:
                return new AudioFileViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.balloon_message_in_audio, parent, false));

            default:
                return null;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Read through holder.getAdapterPosition() rather than position; the folder segment is the
        // type's folder name with the prefix handed to replace removed, so types sharing a folder
        // share a directory.
        String filePath = WhatsAppUtils.getFilesDirPath(this.ctx) + File.separator + WhatsAppUtils.get_WA_folders(mediaMessagesList.get(holder.getAdapterPosition()).mediaFileType).replace("WhatsApp ", "") + File.separator + mediaMessagesList.get(holder.getAdapterPosition()).mediaFileName;
        // A row whose file is gone is dropped from the list once the layout pass is over, and
        // nothing is drawn for it.
        if (!new File(filePath).exists()) {
            // The entry itself is captured, not its index, because other removals can shift
            // positions before the posted task runs; indexOf then finds it again or gives -1 if it
            // is already gone.
            final MediaMessagesDatabaseFormat gone = mediaMessagesList.get(holder.getAdapterPosition());
            // Deferred so the list and the database are not changed while RecyclerView is still
            // binding this row.
            new Handler().post(new Runnable() {
                public final void run() {
                    int index = mediaMessagesList.indexOf(gone);
                    if (index >= 0) {
                        removeMediaMessageAtIndex(index);
                    }
                }
            });
            return;
        }
        switch (holder.getItemViewType()) {
            case 1:
                AudioMessageViewHolder messageHolder = (AudioMessageViewHolder) holder;
                // Each case reads its entry again through the holder's adapter position, which
                // during a bind equals the index used for filePath.
                MediaMessagesDatabaseFormat media = mediaMessagesList.get(messageHolder.getAdapterPosition());
                File file = new File(filePath);
                messageHolder.authorText.setText(media.mediaFileName);
                if (file.exists()) {
                    Glide.with(this.ctx).load(file).centerCrop()
                            .transition(new DrawableTransitionOptions().crossFade()).skipMemoryCache(true).into(messageHolder.imageView);
                    // Type 2 hides the badge, 3 shows a play badge, 6 a gif badge; a recycled
                    // holder's badge is otherwise left as it was.
                    switch (media.mediaFileType) {
                        case 2:
                            messageHolder.playIcon.setVisibility(View.INVISIBLE);
                            break;
                        case 3:
                            messageHolder.playIcon.setVisibility(View.VISIBLE);
                            messageHolder.playIcon.setImageDrawable(ContextCompat.getDrawable(this.ctx, R.drawable.ic_play_grey));
                            break;
                        case 6:
                            messageHolder.playIcon.setVisibility(View.VISIBLE);
                            messageHolder.playIcon.setImageDrawable(ContextCompat.getDrawable(this.ctx, R.drawable.ic_gif));
                            break;
                    }
                    // Follows the system 12/24-hour setting and, as every row, the device's zone.
                    SimpleDateFormat timeFormat = DateFormat.is24HourFormat(this.ctx) ? new SimpleDateFormat("H:mm", Locale.getDefault()) : new SimpleDateFormat("h:mm a", Locale.getDefault());
                    messageHolder.timestampText.setText(DateTimeUtils.formatTime(media.messageDate, timeFormat));
                } else {
                    messageHolder.timestampText.setText("NOT FOUND");
                }
                // The viewer gets the same path as filePath, joined with "/" instead of
                // File.separator, which on Android is the same character.
                messageHolder.imageView.setOnClickListener(new View.OnClickListener() {
                    public final void onClick(View view) {
                        Intent intent = new Intent(AudioMessageAdapter.this.ctx, MediaViewerActivity.class);
                        intent.putExtra("path", WhatsAppUtils.getFilesDirPath(AudioMessageAdapter.this.ctx) + "/" + WhatsAppUtils.get_WA_folders(media.mediaFileType).replace("WhatsApp ", "") + "/" + media.mediaFileName);
                        AudioMessageAdapter.this.ctx.startActivity(intent);
                    }
                });
                // The long press is attached to the thumbnail, so the options dialog opens from
                // the image, not the whole row.
                messageHolder.imageView.setOnLongClickListener(messageHolder);
                return;
            case 2:
                AudioFileViewHolder viewHolder = (AudioFileViewHolder) holder;
                MediaMessagesDatabaseFormat audioMedia = mediaMessagesList.get(viewHolder.getAdapterPosition());
                // Stored on the holder so playbackListener can compare this row's absolute path
                // with the shared player's currentPath.
                viewHolder.file = new File(filePath);

                viewHolder.name.setText(audioMedia.mediaFileName);
                SimpleDateFormat time = DateFormat.is24HourFormat(this.ctx) ? new SimpleDateFormat("H:mm", Locale.getDefault()) : new SimpleDateFormat("h:mm a", Locale.getDefault());
                viewHolder.date.setText(DateTimeUtils.formatTime(audioMedia.messageDate, time));

                // The pause icon is shown only for the file the shared player holds and while it
                // plays; every other bind resets to play, so a recycled view never keeps another
                // row's state.
                if(viewHolder.file.getAbsolutePath().equals(this.player.currentPath) && this.player.isPlaying())
                    viewHolder.playPauseBtn.setImageDrawable(ContextCompat.getDrawable(this.ctx, R.drawable.ic_pause_grey));
                else
                    viewHolder.playPauseBtn.setImageDrawable(ContextCompat.getDrawable(this.ctx, R.drawable.ic_play_grey));

                Uri playUri=Uri.fromFile(viewHolder.file);

                // First pass at the duration in milliseconds from the file's metadata.
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                int duration = 0;
                // A missing duration key makes parseInt throw NumberFormatException, a
                // RuntimeException, so duration stays 0 just as for an unreadable source.
                try {
                    retriever.setDataSource(ctx, playUri);
                    String durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    duration = Integer.parseInt(durationStr);
                } catch (RuntimeException ex) { // unchecked exception
                    //do nothing

                }
                // release() declares IOException in this SDK, so it needs its own try even when
                // reading failed.
                try {
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // This holder gets its own player per bind, released when the holder is recycled.
                // prepare() blocks the calling thread, and a successful prepare overrides the
                // metadata duration.
                final MediaPlayer mediaPlayer = viewHolder.mediaPlayer = new MediaPlayer();

                try {
                    // The player opens the raw path, while the retriever above used a file Uri of
                    // the same file.
                    mediaPlayer.setDataSource(filePath);
                    mediaPlayer.prepare();
                    duration = mediaPlayer.getDuration();
                } catch (IOException e) {
                    e.printStackTrace();
                    duration= 0;
                }
                // A negative reported length, such as -1 when the player cannot tell, is clamped
                // so the text reads as zero and the seek bar max stays non-negative.
                if(duration<0)
                    duration=0;
                viewHolder.durationText.setText(DateTimeUtils.formatDuration(duration));
                // The bar's units are milliseconds, the same as getCurrentPosition and seekTo use,
                // so progress maps one to one onto playback position.
                viewHolder.seekBar.setMax(duration);



                viewHolder.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }


                    // Only user drags during playback seek; drags while paused move the bar but
                    // not the player.
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && mediaPlayer.isPlaying()) {
                            mediaPlayer.seekTo(progress);
                        }
                    }
                });

                // Kept on the holder so onViewRecycled can cancel the polling loop before the
                // player is released.
                final Handler handler = viewHolder.handler = new Handler();
                // Polls every 20 ms while playing; the first tick that finds the player stopped,
                // including after a pause, sets the bar to 0 and restores the play icon, ending
                // the loop.
                final Runnable runnable = new Runnable() {
                    @Override
                    public void run() {

                        if (mediaPlayer.isPlaying()) {

                            viewHolder.seekBar.setProgress(mediaPlayer.getCurrentPosition());
                            handler.postDelayed(this, 20);
                        } else {
                            viewHolder.seekBar.setProgress(0);
                            viewHolder.playPauseBtn.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_play_grey));
                        }
                    }
                };

                // Reaching the end resets the bar and icon even if no polling tick has run since.
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {

                        viewHolder.seekBar.setProgress(0);
                        viewHolder.playPauseBtn.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_play_grey));
                    }
                });

                // Toggles this row's own player; starting posts the polling loop after 10 ms,
                // while pausing leaves the loop to end itself on its next tick.
                viewHolder.playPauseBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (mediaPlayer.isPlaying()) {
                            mediaPlayer.pause();
                            viewHolder.playPauseBtn.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_play_grey));

                        } else {
                            mediaPlayer.start();
                            viewHolder.playPauseBtn.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_pause_grey));
                            handler.postDelayed(runnable, 10);
                        }

                    }
                });

                // Type 1 gets a microphone icon; the only other audio type, 4, gets a headset.
                if(audioMedia.mediaFileType==1)
                    viewHolder.img.setImageResource(R.drawable.ic_microphone);
                else
                    viewHolder.img.setImageResource(R.drawable.ic_headset);

                // Unlike thumbnail rows, the long press is attached to the whole audio row.
                viewHolder.itemView.setOnLongClickListener(viewHolder);


                return;

            case 3:
                FileViewHolder fileHolder = (FileViewHolder) holder;
                MediaMessagesDatabaseFormat docMedia = mediaMessagesList.get(fileHolder.getAdapterPosition());
                File docFile = new File(filePath);
                fileHolder.nameText.setText(docMedia.mediaFileName);
                if (docFile.exists()) {
                    fileHolder.fileNameText.setText(docMedia.mediaFileName);
                    // The extension is everything after the last dot: "report.final.pdf" shows
                    // "pdf", "archive." shows an empty label and a name without a dot hides it.
                    if (docMedia.mediaFileName.contains(".")) {
                        fileHolder.extensionText.setVisibility(View.VISIBLE);
                        fileHolder.extensionText.setText(docMedia.mediaFileName.substring(docMedia.mediaFileName.lastIndexOf(".") + 1));
                    } else {
                        fileHolder.extensionText.setVisibility(View.GONE);
                    }
                    SimpleDateFormat timeFormat = DateFormat.is24HourFormat(this.ctx) ? new SimpleDateFormat("H:mm", Locale.getDefault()) : new SimpleDateFormat("h:mm a", Locale.getDefault());
                    fileHolder.dateText.setText(DateTimeUtils.formatTime(docMedia.messageDate, timeFormat));
                } else {
                    fileHolder.dateText.setText("NOT FOUND");
                }
                fileHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    public final void onClick(View view) {
                        // The authority must match a FileProvider declared for the app, or
                        // getUriForFile throws.
                        Uri uri = FileProvider.getUriForFile(AudioMessageAdapter.this.ctx, "com.rentarel.li", new File(filePath));
                        String mimeType = FileUtils.getMimeType(uri);
                        Intent intent = new Intent("android.intent.action.VIEW");
                        intent.setDataAndType(uri, mimeType);
                        // The read grant lets the chosen viewer read the
                        // content URI.
                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        // With MATCH_DEFAULT_ONLY, only activities that accept an implicit
                        // VIEW intent are listed.
                        List<ResolveInfo> resInfoList = AudioMessageAdapter.this.ctx.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                        // An empty result skips the grants and falls through to the toast below.
                        for (ResolveInfo resolveInfo : resInfoList) {
                            // Read and write access is granted to every matching package,
                            // because the system picks the actual handler only after
                            // startActivity.
                            AudioMessageAdapter.this.ctx.grantUriPermission(resolveInfo.activityInfo.packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        }
                        // Starting the activity only when a handler exists avoids
                        // ActivityNotFoundException; otherwise the toast names the MIME type that
                        // found no app.
                        if (resInfoList.size() > 0) {
                            AudioMessageAdapter.this.ctx.startActivity(intent);
                        } else {
                            Toast.makeText(AudioMessageAdapter.this.ctx, "No app available to open: " + mimeType, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                // Document rows open on tap and offer the options dialog on a long press of the
                // whole row.
                fileHolder.itemView.setOnLongClickListener(fileHolder);
                return;

            default:
        }
    }

    // Stops and frees an audio row's player and its progress loop when the row leaves the screen.
    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // Bind sets mediaPlayer and handler together, so a non-null player means the handler is
        // set; nulling the player makes a second recycle of the same holder a no-op.
        if (holder instanceof AudioFileViewHolder && ((AudioFileViewHolder) holder).mediaPlayer != null) {
            ((AudioFileViewHolder) holder).handler.removeCallbacksAndMessages(null);
            ((AudioFileViewHolder) holder).mediaPlayer.release();
            ((AudioFileViewHolder) holder).mediaPlayer = null;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Types 2, 3, 6 and 7 share the thumbnail row, 1 and 4 the audio row, 5 the document row,
        // and any other type gives -1.
        switch (this.mediaMessagesList.get(position).mediaFileType) {
            case 2:
            case 3:
            case 6:
            case 7:
                return 1;
            case 4:
            case 1:
                return 2;
            case 5:
                return 3;
            default:
                return -1;
        }
    }

    @Override
    public final int getItemCount() {
        return this.mediaMessagesList.size();
    }

    /**
     * Section starts are re-read from the database, not derived from the new list, and the whole
     * view is refreshed because no finer change is known.
     */
    public final void updateMediaMessages(ArrayList<MediaMessagesDatabaseFormat> list) {
        this.mediaMessagesList = list;
        MediaMessagesDatabaseHelper db = new MediaMessagesDatabaseHelper(this.ctx);
        calculateItemIndices(db.getDeletedMessageDates());
        db.close();
        notifyDataSetChanged();
    }

    /**
     * Section start positions are running sums of the counts.
     */
    private void calculateItemIndices(ArrayList<ListItem> list) {
        // Each section start is the total count of all earlier sections: counts 3, 2, 4 give
        // starts 0, 3, 5, so position 5 opens the third date section.
        this.itemIndices = new ArrayList<>();
        int count = 0;
        Iterator<ListItem> it = list.iterator();
        while (it.hasNext()) {
            ListItem item = it.next();
            this.itemIndices.add(count);
            count += item.count;
        }
    }

    /**
     * The item's row and stored copy are deleted, it leaves the list immediately and section
     * starts are recomputed at once. Only the notification is deferred. position must be the
     * current adapter position of the item.
     */
    public void removeMediaMessageAtIndex(final int position) {
        // The entry is found by file name alone and the returned cursor drives deletion of both
        // the database row and the stored file.
        MediaMessagesDatabaseHelper db = new MediaMessagesDatabaseHelper(this.ctx);
        Cursor cursor = db.getMediaFileByName(mediaMessagesList.get(position).mediaFileName);
        db.DeleteMediaMessageFromDatabaseAndStorage(cursor);
        cursor.close();
        // The list shrinks now, so getItemCount already matches when the posted notifyItemRemoved
        // runs.
        this.mediaMessagesList.remove(position);
        calculateItemIndices(db.getDeletedMessageDates());
        db.close();
        // The notification is posted rather than sent inline, and the captured position is the one
        // the item held before removal.
        new Handler().post(new Runnable() {
            public final void run() {
                AudioMessageAdapter.this.notifyItemRemoved(position);
                if (AudioMessageAdapter.this.actionCallback != null) {
                    AudioMessageAdapter.this.actionCallback.onMediaMessageRemoved();
                }
            }
        });
    }

    /**
     * True when a section starts at this position; contains scans the list linearly.
     */
    @Override
    public final boolean isSection(int sectionPosition) {
        return this.itemIndices.contains(Integer.valueOf(sectionPosition));
    }

    @Override
    public final SectionInfo getSectionHeader(int position) {
        // Negative positions get no header; otherwise the header is the entry's date as day and
        // full month name in the default locale, for example "5 March".
        if (position < 0) {
            return null;
        }
        return new SectionInfo(new SimpleDateFormat("d MMMM", Locale.getDefault()).format(this.mediaMessagesList.get(position).messageDate), "");
    }

    /**
     * Row views for documents: shown name, time, file name and extension label.
     */
    class FileViewHolder extends RecyclerView.ViewHolder implements View.OnLongClickListener {
        TextView nameText;
        TextView dateText;
        TextView fileNameText;
        TextView extensionText;

        FileViewHolder(View view) {
            super(view);
            this.nameText = view.findViewById(R.id.author);
            this.dateText = view.findViewById(R.id.tv_timestamp);
            this.fileNameText = view.findViewById(R.id.filename);
            this.extensionText = view.findViewById(R.id.file_ext);
        }

        /**
         * Opens the options dialog for the row's current adapter position.
         */
        public final boolean onLongClick(View view) {
            createMediaMessageOptionsDialog(AudioMessageAdapter.this, getAdapterPosition()).show();
            return true;
        }
    }

    class AudioFileViewHolder extends RecyclerView.ViewHolder implements View.OnLongClickListener {

        /**
         * Set on each bind to the row's file; playbackListener reads it.
         */
        File file;

        TextView name;
        TextView date;
        TextView durationText;

        ImageView img;
        ImageButton playPauseBtn;
        AppCompatSeekBar seekBar;

        /**
         * Set on bind for the progress loop, or created lazily by startProgressMonitor.
         */
        Handler handler;
        MediaPlayer mediaPlayer;
        /**
         * Acts only when this row's file is the shared player's current track: READY starts
         * progress monitoring and ENDED resets the bar.
         */
        exoPlayer.PlaybackListener playbackListener= new exoPlayer.PlaybackListener() {
                @Override
                public void onPlaybackStateChanged(int playbackState) {
                    if(Objects.equals(file.getAbsolutePath(), player.currentPath)) {
                        switch (playbackState) {
                            case Player.STATE_READY:
                                startProgressMonitor(file.getAbsolutePath());
                                break;
                            case Player.STATE_ENDED:
                                seekBar.setProgress(0);
                                break;
                            default:
                        }
                    }
                }
            };

        AudioFileViewHolder(View view) {
            super(view);

            this.name = view.findViewById(R.id.author);
            this.date = view.findViewById(R.id.tv_timestamp);
            this.durationText = view.findViewById(R.id.tv_duration);
            this.img = view.findViewById(R.id.ic_audio_type);
            this.playPauseBtn = view.findViewById(R.id.img_play);
            this.seekBar = view.findViewById(R.id.seek_bar);

        }

        /**
         * Re-posts itself every 10 ms while the shared player plays this path; the first check
         * that fails shows the play icon and stops the loop.
         */
        final void startProgressMonitor(final String path) {
            if (handler == null)
                handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Compared in this order, so currentPath is dereferenced only after isPlaying
                    // is true.
                    if (player.isPlaying() && player.currentPath.equals(path))
                        handler.postDelayed(this, 10);
                    else
                        playPauseBtn.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_play_grey));
                }
            });
        }

        @Override
        public final boolean onLongClick(View view) {
            // Same options dialog as the other row types, built for this row's adapter position.
            createMediaMessageOptionsDialog(AudioMessageAdapter.this, getAdapterPosition()).show();
            return true;
        }
    }

    /**
     * Lets the owning fragment react after a removed item has been notified to RecyclerView.
     */
    public interface ActionCallback {
        void onMediaMessageRemoved();
    }

    /**
     * The position is fixed when the dialog is created; choice 0 shares the file and choice 1
     * deletes it, in the order of the options string array.
     */
    static AlertDialog createMediaMessageOptionsDialog(final AudioMessageAdapter adapter, final int position) {
        return new AlertDialog.Builder(adapter.ctx).setTitle(adapter.mediaMessagesList.get(position).mediaFileName).setItems(adapter.ctx.getResources().getStringArray(R.array.options_media_message_long_click),
                new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                MediaMessagesDatabaseFormat item = adapter.mediaMessagesList.get(position);
                                // Rebuilds the same path that onBindViewHolder used, wrapped in a
                                // content URI from the app's FileProvider.
                                Uri uri = FileProvider.getUriForFile(adapter.ctx, "com.rentarel.li", new File(WhatsAppUtils.getFilesDirPath(adapter.ctx) + "/" + WhatsAppUtils.get_WA_folders(item.mediaFileType).replace("WhatsApp ", "") + File.separator + item.mediaFileName));
                                Intent share = new Intent();
                                share.setAction("android.intent.action.SEND");
                                share.putExtra("android.intent.extra.STREAM", uri);
                                // The MIME type is read from the content URI so receiving apps can
                                // filter on it.
                                share.setType(FileUtils.getMimeType(uri));
                                adapter.ctx.startActivity(Intent.createChooser(share, adapter.ctx.getString(R.string.share_this_app)));
                                return;
                            case 1:
                                // Removes database row, stored file and list entry; the fragment
                                // is told once the removal has been notified.
                                adapter.removeMediaMessageAtIndex(position);
                                return;
                            default:
                                return;
                        }
                    }
                }).create();
    }

    /**
     * Holds the thumbnail rows (view type 1): image, play or gif badge, file name and time.
     */
    class AudioMessageViewHolder extends RecyclerView.ViewHolder implements View.OnLongClickListener {
        TextView authorText;
        TextView timestampText;
        ImageView imageView;
        ImageView playIcon;

        AudioMessageViewHolder(View view) {
            super(view);
            this.imageView = view.findViewById(R.id.image);
            this.playIcon = view.findViewById(R.id.icon_play);
            this.authorText = view.findViewById(R.id.author);
            this.timestampText = view.findViewById(R.id.tv_timestamp);
        }

        /**
         * Same long-press options dialog as the other row types.
         */
        public final boolean onLongClick(View view) {
            createMediaMessageOptionsDialog(AudioMessageAdapter.this, getAdapterPosition()).show();
            return true;
        }
    }
}
