/*
 * Shows the disclaimer text and turns its link spans into in-app dialogs. linkifyText swaps each
 * URLSpan for a ClickableSpan that opens an AlertDialog holding a WebView. The page's root view
 * swallows every touch, so touches never reach views beneath it.
 */
package com.rentarel.li.Fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.rentarel.li.R;

public final class DisclaimerFragment extends Fragment {

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
      final Bundle savedInstanceState) {
    final View view = inflater.inflate(R.layout.fragment_disclaimer, container, false);
    //use this to find components
    final TextView disclaimerDescriptionView = view.findViewById(R.id.disclaimer_description);
    disclaimerDescriptionView.setMovementMethod(new LinkMovementMethod());
    linkifyText(disclaimerDescriptionView, getText(R.string.disclaimer_description));
    // consume every touch event on this page
    view.setOnTouchListener(new View.OnTouchListener() {
      // Returning true marks every touch as handled, so nothing reaches whatever lies behind this
      // page.
      public boolean onTouch(View view, MotionEvent event) { return true; }
    });
    return view;
  }

  /**
   * Each ClickableSpan keeps the replaced span's start, end and flags, so the visible link text
   * and its styling range stay the same.
   */
  private void linkifyText(final TextView desc, final CharSequence description) {
    //create spannable with the passed in description
    final SpannableStringBuilder spannableDescription = new SpannableStringBuilder(description);

    //gather the url spans from the description
    URLSpan[] spans = spannableDescription.getSpans(0, description.length(), URLSpan.class);

    // The spans array is collected before the loop, so adding and removing spans inside it does
    // not change what is iterated.
    for (final URLSpan span : spans) {
      ClickableSpan clickableSpan = new ClickableSpan() {
        @Override public void onClick(View widget) {
          // inflate the layout containing your web view
          View dialogView = View.inflate(getContext(), R.layout.dialog_webview, null);
          WebView wv = dialogView.findViewById(R.id.webView);
          // The span's URL value is used as a key rather than opened. Only "terms" and "privacy"
          // load a page; any other key shows an empty WebView with the progress bar still visible.
          String url;
          ProgressBar progressBar = dialogView.findViewById(R.id.progressBar);

          // build the alert dialog
          AlertDialog alertDialog = new AlertDialog.Builder(getContext()).setView(dialogView)
              .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                  dialog.dismiss();
                }
              })
              .create();

          // The dialog is shown before loading starts, and its progress bar stays visible until
          // onPageFinished hides it.
          alertDialog.show();

          //load the url on the web view based of the span represented
          if (span.getURL().equals("terms")) {
            url = "http://www.google.com";
            wv.loadUrl(url);

            // This client only hides the progress bar when the page finishes; navigation is left
            // at its default.
            wv.setWebViewClient(new WebViewClient() {
              public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
              }
            });
          } else if(span.getURL().equals("privacy")) {
            url = "http://www.google.com";
            wv.loadUrl(url);

            wv.setWebViewClient(new WebViewClient() {
              public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
              }
            });
          }
        }
      };

      //set the new clickable span on our spannable description
      spannableDescription.setSpan(
          clickableSpan,
          spannableDescription.getSpanStart(span),
          spannableDescription.getSpanEnd(span),
          spannableDescription.getSpanFlags(span));

      //remove the old url span
      spannableDescription.removeSpan(span);
    }

    // The rebuilt spannable replaces the text first set from the string resource.
    desc.setText(spannableDescription);
    desc.setMovementMethod(LinkMovementMethod.getInstance());
  }
}
