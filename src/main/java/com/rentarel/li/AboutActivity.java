/*
 * Sets up an about screen that shows a version string and developer text, and wires two buttons
 * that each open a dialog holding a web view. Each dialog is built fresh on every click from the
 * same layout, shown, then pointed at a page. Its progress bar is hidden once the web view reports
 * the page finished, and the close button only dismisses the dialog.
 */
package com.rentarel.li;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class AboutActivity extends AppCompatActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);


		TextView version = findViewById(R.id.version);
		// The version format string from resources receives the literal version as its one
		// argument.
		version.setText(String.format(getString(R.string.version_x), "1.1"));

		TextView dev = findViewById(R.id.developers);
		// getText keeps any styling from the resource, unlike getString, so markup in the
		// developer string can display.
		dev.setText(getText(R.string.developer_html));


		findViewById(R.id.buttonTerms).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A null parent means the inflated layout is not attached to anything yet; the
				// dialog takes ownership of it through setView.
				View root = View.inflate(AboutActivity.this, R.layout.dialog_webview, null);

				final WebView webView = root.findViewById(R.id.webView);
				final ProgressBar progressBar = root.findViewById(R.id.progressBar);

				AlertDialog dialog = new AlertDialog.Builder(AboutActivity.this)
						.setView(root)
						.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								dialogInterface.dismiss();
							}
						})
						.create();

				dialog.show();

				webView.loadUrl("http://www.google.com");
				// onPageFinished hides the dialog's progress bar when the web view reports that a
				// page has finished loading.
				webView.setWebViewClient(new WebViewClient() {
					@Override
					public void onPageFinished(WebView view, String url) {
						progressBar.setVisibility(View.GONE);
					}
				});
			}
		});


		// Same dialog flow as the terms button; only the loaded page differs.
		findViewById(R.id.buttonPrivacy).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				View root = View.inflate(AboutActivity.this, R.layout.dialog_webview, null);

				final WebView webView = root.findViewById(R.id.webView);
				final ProgressBar progressBar = root.findViewById(R.id.progressBar);

				AlertDialog dialog = new AlertDialog.Builder(AboutActivity.this)
						.setView(root)
						.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								dialogInterface.dismiss();
							}
						})
						.create();

				dialog.show();

				webView.loadUrl("google.com");
				webView.setWebViewClient(new WebViewClient() {
					@Override
					public void onPageFinished(WebView view, String url) {
						progressBar.setVisibility(View.GONE);
					}
				});
			}
		});


		findViewById(R.id.buttonCredits).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

	}

}
