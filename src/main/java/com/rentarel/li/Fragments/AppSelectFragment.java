/*
 * Shows a themed, filterable list of installed apps and stores the user's picks in the database.
 * The list, progress bar and filter box are handed to an InstalledAppsLoader that starts in
 * onCreateView and is cancelled in onDestroy. Checking an entry creates a database table named
 * after its title, and unchecking it drops that table. After each toggle, the host activity gets
 * the checked count if it implements SelectionListener.
 */
package com.rentarel.li.Fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rentarel.li.Adapters.MediaListAdapterRecycler;
import com.rentarel.li.InstalledAppsLoader;
import com.rentarel.li.MediaListAdapter;
import com.rentarel.li.R;
import com.rentarel.li.Utils.NotificationDatabaseHelper;

public final class AppSelectFragment extends Fragment {

  private MediaListAdapterRecycler appAdapter;
  private SelectionListener selectionListener;
  private Context themedContext;

  /**
   * If the host activity does not implement SelectionListener, the cast fails and the listener
   * stays null, so selection counts are simply never reported.
   */
  @Override public void onAttach(final Context context) {
    try {
      //is the parent activity a SelectionListener?
      selectionListener = (SelectionListener) context;
    } catch (final ClassCastException e) {
    }
    super.onAttach(context);
  }

  @Override
  @SuppressWarnings("deprecation")
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
      final Bundle savedInstanceState) {
    // create ContextThemeWrapper from the original Activity Context with the custom theme
    themedContext = new ContextThemeWrapper(getActivity(), R.style.AppTheme);

    // clone the inflater using the ContextThemeWrapper
    final LayoutInflater localInflater = inflater.cloneInContext(themedContext);

    final View view = localInflater.inflate(R.layout.fragment_app_select, container, false);
    //use this to find components
    final RecyclerView recyclerView = view.findViewById(R.id.app_list);
    recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
    appAdapter = new MediaListAdapterRecycler(getContext());
    appAdapter.checkChangeListener = new MediaListAdapterRecycler.CheckChangeListener() {
      @Override public void onItemChecked(
          MediaListAdapter item, int position, boolean checked) {
        // A new helper is opened and closed for every toggle, so no database connection is held
        // between clicks.
        NotificationDatabaseHelper db = new NotificationDatabaseHelper(themedContext);

        if (checked) {
          // Entries with the same title share one table name, so unchecking either of them drops
          // the shared table.
          db.createTable(item.title);
        } else {
          db.dropTable(item.title);
        }
        db.close();
        // The count is read from the adapter's checkedPaths as it stands when this callback runs.
        if (selectionListener != null)
          selectionListener.onSelectionCountChanged(appAdapter.checkedPaths.size());
      }
    };
    recyclerView.setAdapter(appAdapter);
    final EditText filterInput = view.findViewById(R.id.input);
    filterInput.addTextChangedListener(new TextWatcher() {
      @Override public void onTextChanged(final CharSequence s, final int start, final int before,
          final int count) {
        ((MediaListAdapterRecycler) recyclerView.getAdapter()).getFilter().filter(s);
      }

      @Override public void beforeTextChanged(final CharSequence s, final int start, final int count,
          final int after) {
      }

      @Override public void afterTextChanged(final Editable s) {
      }
    });
    // start load task
    loadTask = new InstalledAppsLoader(getContext(), recyclerView, view.findViewById(R.id.progress_bar),
        filterInput);
    // The loader gets the list, progress bar and filter input so it can update them itself once
    // loading finishes.
    loadTask.execute();

    return view;
  }

  @Override public void onDetach() {
    super.onDetach();
    // Cleared so that check callbacks arriving after detach do not reach the old activity.
    selectionListener = null;
  }

  /**
   * loadTask is still null if onCreateView never ran, hence the check; cancel(true) allows a
   * running load to be interrupted.
   */
  @Override public void onDestroy() {
    //cancel the task
    if (loadTask != null) loadTask.cancel(true);

    super.onDestroy();
  }

  //background task that loads the app list
  private InstalledAppsLoader loadTask;

  /**
   * The host activity implements this to receive the number of checked entries after each toggle.
   */
  public interface SelectionListener {
    void onSelectionCountChanged(int count);
  }
}
