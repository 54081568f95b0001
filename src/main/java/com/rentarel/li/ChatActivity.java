/*
 * Shows the stored messages of one chat, named by the chatName intent extra, and finishes at once
 * when that extra is missing. Messages are read through TextMessageDatabaseHelper on create. A
 * checkable menu item swaps the list between all messages and only deleted ones by building a new
 * adapter each time. On every start an interstitial ad is requested; it is shown only when
 * AppUtils allows it, and the show time is then stored under last_inter in the default
 * preferences.
 */
package com.rentarel.li;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rentarel.li.Adapters.MessageAdapter;
import com.rentarel.li.Utils.AppUtils;
import com.rentarel.li.Utils.TextMessageDatabaseHelper;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.util.ArrayList;

public class ChatActivity extends AppCompatActivity {

    RecyclerView recyclerView;
    MessageAdapter adapter;
    /**
     * Static, so the last opened chat name is shared by all instances of this screen; the menu
     * toggle reads it to reload the same chat.
     */
    static String currentChatName;
    InterstitialAd interstitialAd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_chat);

        // Missing extras and a missing key both leave the name null.
        currentChatName = getIntent().getExtras() != null ? getIntent().getExtras().getString("chatName", null) : null ;

        if(currentChatName == null){
            // finish() only schedules closing, so onCreate returns here.
            finish();
            return;
        }

        setTitle(currentChatName);

        TextMessageDatabaseHelper dbHelper = new TextMessageDatabaseHelper(this);
        // This debug log runs its own query, separate from the read below.
        Log.e("abc", "=========dbHelper.getMessages(currentChatName).size()=========" + dbHelper.getMessages(currentChatName).size());

        // The helper is closed right after this read, and the list stays in memory for the
        // adapter.
        final ArrayList<NotificationMessage> messages = dbHelper.getMessages(currentChatName);
        dbHelper.close();

        Log.e("abc", "=========NotificationMessage====d==========" + messages);
        adapter = new MessageAdapter(ChatActivity.this, messages);

        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Tells the list that changes to its items do not alter the list's own size.
        recyclerView.setHasFixedSize(true);

        recyclerView.setAdapter(adapter);

        Log.e("abc", "============adapter.messages.size()==========" + adapter.messages.size());


    }

    @Override
    public void onStart() {
        super.onStart();

        AdRequest adRequest = new AdRequest.Builder().build();
        // Requested on every start, so each return to this screen loads a fresh ad; the callbacks
        // run later, after onStart has returned.
        InterstitialAd.load(this, getResources().getString(R.string.interstitial), adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd loadedAd) {
                interstitialAd = loadedAd;
                // The timestamp is written only when an ad is actually shown, recording when an ad
                // was last displayed.
                if (AppUtils.shouldShowInterstitial(ChatActivity.this)) {
                    interstitialAd.show(ChatActivity.this);
                    PreferenceManager.getDefaultSharedPreferences(ChatActivity.this)
                            .edit()
                            .putLong("last_inter", System.currentTimeMillis())
                            .apply();
                }
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                // Clears any ad kept from an earlier start.
                interstitialAd = null;
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_chat, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == android.R.id.home) {
            // This ID represents the Home or Up button. Use NavUtils to allow users
            // to navigate up one level in the application structure.
            Intent upIntent = NavUtils.getParentActivityIntent(this);
            // Without a parent activity declared in the manifest there is nowhere to go up to, so
            // this throws instead of returning.
            if (upIntent == null) {
                throw new IllegalArgumentException("Activity "
                        + getClass().getSimpleName()
                        + " does not have a parent activity name specified."
                        + " (Did you forget to add the android.support.PARENT_ACTIVITY <meta-data>"
                        + "  element in your manifest?)");
            }
            NavUtils.navigateUpTo(this, upIntent);
            return true;
        } else if (id == R.id.action_only_deleted) {
            TextMessageDatabaseHelper dbHelper = new TextMessageDatabaseHelper(ChatActivity.this);
            // isChecked reflects the state before this tap: checked means the deleted-only view is
            // showing, so this branch goes back to all messages.
            if (item.isChecked()) {
                final ArrayList<NotificationMessage> messages = dbHelper.getMessages(currentChatName);
                dbHelper.close();
                // A fresh adapter replaces the old one rather than updating its list in place.
                adapter = new MessageAdapter(ChatActivity.this, messages);
                recyclerView.setAdapter(adapter);
                item.setChecked(false);
            } else {
                // Unchecked means the full list is showing, so only deleted messages are loaded
                // and the item is then marked checked.
                final ArrayList<NotificationMessage> messages = dbHelper.getDeletedMessages(currentChatName);
                dbHelper.close();
                adapter = new MessageAdapter(ChatActivity.this, messages);
                recyclerView.setAdapter(adapter);
                item.setChecked(true);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
