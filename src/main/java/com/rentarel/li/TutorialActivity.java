/*
 * Runs the first-launch tutorial as a ViewPager over five fixed fragment pages. A Next button
 * steps forward and a Finish button ends the tutorial. Finish is enabled only while at least one
 * app has a notification table. That count is read once at creation from
 * NotificationDatabaseHelper and again each time AppSelectFragment reports a new selection count.
 * Back does nothing until Finish is enabled.
 */
package com.rentarel.li;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.rentarel.li.Fragments.AppSelectFragment;
import com.rentarel.li.Fragments.DisclaimerFragment;
import com.rentarel.li.Fragments.TutorialMediaLimitationsFragment;
import com.rentarel.li.Fragments.TutorialPermissionsFragment;
import com.rentarel.li.Fragments.TutorialScreenshotsFragment;
import com.rentarel.li.Utils.NotificationDatabaseHelper;

/**
 * Pages through the tutorial. Finishing and Back stay off while no app is monitored; finishing
 * writes first_run false and closes, so MainActivity shows the tabs.
 */
public class TutorialActivity extends AppCompatActivity implements AppSelectFragment.SelectionListener {
    /**
     * The pager gets these same instances each time getItem asks, so their order here is the page
     * order.
     */
    private final Fragment[] pages = {new DisclaimerFragment(), new TutorialScreenshotsFragment(),
            new TutorialMediaLimitationsFragment(), new AppSelectFragment(), new TutorialPermissionsFragment()};
    private ViewPager pager;
    private Button finishButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);
        pager = findViewById(R.id.tutorial_pager);
        // Keeps every page alive, so the app-selection page is not rebuilt after swiping away from
        // it and back.
        pager.setOffscreenPageLimit(pages.length);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                return pages[position];
            }

            @Override
            public int getCount() {
                return pages.length;
            }
        });
        findViewById(R.id.button_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clamped to the last page: with pages 0 to 4, pressing Next on page 4 stays on 4.
                pager.setCurrentItem(Math.min(pager.getCurrentItem() + 1, pages.length - 1));
            }
        });
        finishButton = findViewById(R.id.button_finish);
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // apply writes the flag in the background, and finish does not wait for it.
                PreferenceManager.getDefaultSharedPreferences(TutorialActivity.this).edit().putBoolean("first_run", false).apply();
                finish();
            }
        });
        NotificationDatabaseHelper db = new NotificationDatabaseHelper(this);
        // Sets the starting state: with no tables yet the count is 0, so Finish starts disabled.
        onSelectionCountChanged(db.getApplicableTables().size());
        db.close();
    }

    @Override
    public void onBackPressed() {
        // Back would leave without writing first_run, so it is allowed only once finishing is.
        if (finishButton.isEnabled()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onSelectionCountChanged(int count) {
        finishButton.setEnabled(count > 0);
    }
}
