/*
 * Shows a cancelable, title-less dialog listing installed apps with check boxes, plus a search box
 * that filters the list on every keystroke. Each time the dialog starts, an InstalledAppsLoader
 * fills the shared adapter, and it is cancelled when the dialog stops. Checking an app creates a
 * database table named after its package and tells the listener. Unchecking keeps the box checked
 * and, if more than one app is monitored, asks for confirmation before dropping the table,
 * clearing the box and telling the listener; otherwise it shows a toast and leaves the app
 * monitored.
 */
package com.rentarel.li;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rentarel.li.Adapters.MediaListAdapterRecycler;
import com.rentarel.li.Utils.NotificationDatabaseHelper;

public final class AppSelectDialog extends Dialog implements MediaListAdapterRecycler.CheckChangeListener {
  private final RecyclerView appList;
  private final ProgressBar progressBar;
  private final EditText searchInput;
  private InstalledAppsLoader loader;
  AppSelectListener listener;
  /**
   * Built during field initialisation, after the Dialog constructor has set the context, so
   * getContext is usable here; the constructor then registers this dialog as the adapter's check
   * listener.
   */
  private  MediaListAdapterRecycler adapter  = new MediaListAdapterRecycler(getContext());

  public AppSelectDialog(Context context) {
    super(context);
    setCancelable(true);
    // A window feature must be requested before setContentView, so this call has to stay ahead of
    // it.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    View root = View.inflate(context, R.layout.dialog_app_select, null);
    setContentView(root);
    adapter.checkChangeListener = this;
    appList = root.findViewById(R.id.app_list);
    appList.setLayoutManager(new LinearLayoutManager(context));
    appList.setAdapter(adapter);
    progressBar = root.findViewById(R.id.progress_bar);
    searchInput = root.findViewById(R.id.input);
    searchInput.addTextChangedListener(new TextWatcher() {

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        ((MediaListAdapterRecycler)appList.getAdapter()).getFilter() .filter(s);
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start,
                                    int count, int after) {

      }

      @Override
      public void afterTextChanged(Editable s) {

      }
    });
  }

  @Override
  protected void onStart() {
    super.onStart();
    // A new loader is made on every start because an AsyncTask can execute only once; it fills
    // this adapter through the list and reports progress to the bar.
    loader = new InstalledAppsLoader(getContext(), appList, progressBar, searchInput);
    loader.execute();

  }

  @Override
  public void onItemChecked(final MediaListAdapter item, final int position, boolean checked) {


      // This helper serves both branches and is closed at the end; the confirmation click opens
      // its own, since that click runs later.
      NotificationDatabaseHelper dbHelper = new NotificationDatabaseHelper(getContext());
      if (checked) {
          // item.title holds the package name set by InstalledAppsLoader, so each monitored app
          // gets a table named after its package.
          dbHelper.createTable(item.title);
          if (listener != null) {
              listener.onAppAdded();
          }
      } else {
          //keep the item checked until the removal is confirmed
          adapter.setItemChecked(position, true);

          // Removal is offered only while at least two apps are monitored, so this path never
          // removes the last one; with a single table the toast shows and the box stays checked.
          if (dbHelper.getApplicableTables().size() > 1) {

              Spanned msg;
              // item.path holds the app label, which is wrapped in bold tags for the HTML message.
              String message = String.format(getContext().getString(R.string.dialog_dsc_remove_monitored_app), "<b>" + item.path + "</b>");
              // The flag-taking fromHtml exists from API 24; older devices use the single-argument
              // form.
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                  msg = Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY);
              } else {
                  msg = Html.fromHtml(message);
              }

              new AlertDialog.Builder(getContext())
                      .setTitle(R.string.delete)
                      .setMessage(msg)
                      .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                          @Override
                          public void onClick(DialogInterface dialogInterface, int i) {
                              NotificationDatabaseHelper dbHelper = new NotificationDatabaseHelper(getContext());
                              dbHelper.dropTable(item.title);
                              dbHelper.close();
                              // The check is cleared only after the table has been dropped.
                              adapter.setItemChecked(position, false);
                              if (listener != null) {
                                  listener.onAppRemoved();
                              }
                              dialogInterface.dismiss();
                          }
                      })
                      .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                          @Override
                          public void onClick(DialogInterface dialogInterface, int i) {
                              dialogInterface.dismiss();
                          }
                      })
                      .show();
          } else {
              Toast.makeText(getContext(), R.string.dont_remove_all_apps, Toast.LENGTH_SHORT).show();
          }
      }
      dbHelper.close();
  }

  public interface AppSelectListener {
    void onAppAdded();

    void onAppRemoved();
  }

  @Override
  protected void onStop() {
    super.onStop();
    // Stops the loader if the dialog closes before loading ends; passing true allows the worker
    // thread to be interrupted.
    loader.cancel(true);
  }
}
