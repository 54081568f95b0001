/*
 * Shows one media item, named by the "path" intent extra, full screen: images are loaded with
 * Glide into a zoomable view, and anything whose mime type starts with "video" is played with
 * ExoPlayer. The `isVideo` flag is set once in onCreate and gates every lifecycle method. On API
 * 24 and up the player is built in onStart and released in onStop; at or below M, onResume and
 * onPause do this instead. The fields `playbackPosition`, `currentWindow` and `playWhenReady`
 * carry the playback state across a release and the next build. The download and share buttons
 * both go through the same rule: treat the path as a local file if it exists, and otherwise as a
 * URI.
 */
package com.rentarel.li;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.rentarel.li.Utils.FileUtils;
import com.rentarel.li.view.TouchImageView;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import java.io.File;
import java.io.IOException;

public class MediaViewerActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Set only in onCreate. Every lifecycle hook returns early while it is false, so an image view
     * never builds a player.
     */
    boolean isVideo = false;

    String path;
    ViewSwitcher viewSwitcher;
    TouchImageView photoView;
    PlayerView playerView;
    SimpleExoPlayer player;

    /**
     * Written by releasePlayer and read by initializePlayer. The first build starts at position 0
     * of window 0 and plays as soon as it is ready.
     */
    long playbackPosition = 0;
    int currentWindow = 0;
    boolean playWhenReady = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The full-screen flag is set before setContentView, so the layout is inflated without the
        // status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_media_viewer);
        // finish() does not end onCreate, so the return is what keeps the rest of this method from
        // running without extras.
        if(getIntent().getExtras() == null){
            finish();
            return;
        }


        path = getIntent().getExtras().getString("path", null);



        viewSwitcher=  findViewById(R.id.viewSwitcher);
        photoView = findViewById(R.id.photo_view);
        findViewById(R.id.bttn_download).setOnClickListener(this);
        findViewById(R.id.bttn_share).setOnClickListener(this);
        playerView = findViewById(R.id.playerView);
        findViewById(R.id.exo_share).setOnClickListener(this);
        findViewById(R.id.exo_download).setOnClickListener(this);


              // Only the mime type decides the view. A "video/…" type moves the switcher off its
              // first child, while the image branch leaves it where it is.
              if (FileUtils.getMimeType(Uri.parse(path)).startsWith("video")) {
                    isVideo = true;
                    viewSwitcher.showNext();

                } else {
                    ////load the image
                    Glide.with(this)
                            .asBitmap()
                            .load(path)
                            .into(new SimpleTarget<Bitmap>() {
                                // Glide calls this asynchronously once the bitmap is decoded, so
                                // the image appears after onCreate has returned.
                                @Override
                                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                    photoView.setImageBitmap(resource);
                                }
                            });


                    // Each tap flips the bottom bar between VISIBLE and GONE. The bar is looked up
                    // again on every tap.
                    photoView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            LinearLayout bottomBar = findViewById(R.id.image_bottom_bar);
                            if (bottomBar.getVisibility() == View.VISIBLE) bottomBar.setVisibility(View.GONE);
                            else
                                bottomBar.setVisibility(View.VISIBLE);
                        }
                    });
                }



    }



    @Override
    public void onStart() {
        super.onStart();
        if (!isVideo) return;
        // Above M the player lives from onStart to onStop. onPause and onResume use the opposite
        // test, so each API level gets exactly one build and release pair.
        if (Util.SDK_INT > Build.VERSION_CODES.M) {
            initializePlayer();
        }
    }
    @Override
    public void onStop() {
        super.onStop();
        if (!isVideo) return;
        if (Util.SDK_INT > Build.VERSION_CODES.M) {
           releasePlayer();
        }
    }
    /**
     * Restores the saved window, position and play-when-ready state before preparing, which keeps
     * that position. The path is tried first as a local file and otherwise used as a URI as it
     * stands, such as a content URI.
     */
    private void initializePlayer() {
        // A new player is built on every call, so releasePlayer must have run on any earlier one.
        player = new SimpleExoPlayer.Builder(this, new DefaultRenderersFactory(this))
                .setTrackSelector(new DefaultTrackSelector(this)).setLoadControl(new DefaultLoadControl()).build();
        playerView.setPlayer(player);
        player.setPlayWhenReady(playWhenReady);
        player.seekTo(currentWindow, playbackPosition);


        File src=new File(Uri.parse(path).getPath());
        if(src.exists()){
            MediaSource mediaSource = buildMediaSource(Uri.fromFile(src));
            // Passing false for resetPosition and resetState keeps the seek made above instead of
            // starting from zero.
            player.prepare(mediaSource, false, false);
        }else{
            MediaSource mediaSource = buildMediaSource(Uri.parse(path));
            player.prepare(mediaSource, false, false);
        }

    }

    /**
     * The progressive source reads a single media file, through the default data source for file,
     * content or HTTP URIs. The string is the user agent.
     */
    private MediaSource buildMediaSource(Uri uri) {
        return new ProgressiveMediaSource.Factory(
                new DefaultDataSourceFactory(this, "exoplayer-wamr"))
                .createMediaSource(uri);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (!isVideo) return;

        // At or below M, release happens here rather than in onStop, matching the build in
        // onResume.
        if (Util.SDK_INT <= Build.VERSION_CODES.M) {
            releasePlayer();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!isVideo) return;

        // At or below M this always builds a player. Above M it builds one only while no player
        // has been assigned yet, because onStart normally builds it.
        if (((Util.SDK_INT <= Build.VERSION_CODES.M || player == null))) {
            initializePlayer();
        }
    }

    /**
     * Keeps the current period index, position and play state so the next initializePlayer goes
     * on from there.
     */
    private void releasePlayer() {
        // Skipped when no player was built. The state is read before release() because the
        // released player is not used again.
        if (player != null) {
            playbackPosition = player.getCurrentPosition();
            playWhenReady = player.getPlayWhenReady();
            currentWindow = player.getCurrentPeriodIndex();
            player.release();

        }
    }

    @Override
    public void onClick(View v) {

        // The image bar's buttons and the video view's buttons of the same kind fall through to
        // one shared branch.
        switch (v.getId()){
            case R.id.bttn_download:
            case R.id.exo_download:
                File src=new File(Uri.parse(path).getPath());
                if(src.exists()) {
                    File dest = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS ) + "/WAMR/WAMR Status/" + src.getName());
                    dest.getAbsolutePath();
                    FileUtils.CopyFile(src, dest);
                    // Both the scan call and the broadcast tell the media index about the new
                    // file, so it shows up in gallery apps.
                    MediaScannerConnection.scanFile(this, new String[]{dest.getAbsolutePath()}, null, null);
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(dest)));
                    Toast.makeText(this,R.string.done,Toast.LENGTH_SHORT).show();
                }else {
                    // Here the name comes from the last segment of the URI's path. If the download
                    // throws IOException, it is only logged and no toast is shown.
                    File dest = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/WAMR/WAMR Status/" + src.getName());
                    try {
                        FileUtils.downloadFromUri(getApplicationContext(), Uri.parse(path), dest);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }


                break;
            case R.id.bttn_share:
            case R.id.exo_share:
                try {


                    // Local files are wrapped in a FileProvider content URI under the authority
                    // "com.rentarel.li", which must match the app's provider declaration. Other
                    // paths are shared as the URI they already are.
                    File file=new File(Uri.parse(path).getPath());
                    Uri uri= file.exists() ? FileProvider.getUriForFile(this, "com.rentarel.li", file) : Uri.parse(path);



                    // The mime type is taken from the URI actually being sent, not from the
                    // original path.
                    String mime = FileUtils.getMimeType(uri);
                    Intent whatsappIntent = new Intent();
                    whatsappIntent.setAction(Intent.ACTION_SEND);
                    whatsappIntent.setDataAndType(uri, mime);
                    whatsappIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    // Without this grant, the receiving app could not open the content URI.
                    whatsappIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(Intent.createChooser(whatsappIntent, getString(R.string.share)));

                }catch (Exception e){
                    return;
                }

                break;
        }

    }
}
