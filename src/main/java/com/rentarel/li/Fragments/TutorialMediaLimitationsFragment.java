package com.rentarel.li.Fragments;

import android.content.ActivityNotFoundException;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.rentarel.li.R;
import com.rentarel.li.Utils.WhatsAppUtils;

/**
 * Fragment for displaying media limitations information with clickable links.
 * Replaces URL spans so that a "#" link launches the intent from WhatsAppUtils.
 */
public final class TutorialMediaLimitationsFragment extends Fragment {
	
	@Override
	public final View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate fragment layout
		View root = inflater.inflate(R.layout.tutorial_media_limitations, container, false);
		
		// Get the description TextView
		TextView descriptionTextView = root.findViewById(R.id.tv_description);
		
		// Get the description text and create a mutable spannable string
		CharSequence text = getText(R.string.intro_limitations_desc);
		// getText keeps the resource's styling, so its links arrive as URLSpans. The builder lets
		// them be swapped for other spans.
		SpannableStringBuilder strBuilder = new SpannableStringBuilder(text);
		
		// Find all URLSpans in the text
		URLSpan[] urls = strBuilder.getSpans(0, text.length(), URLSpan.class);

		// Replace each URLSpan with a clickable span that handles navigation
		for (final URLSpan urlSpan : urls) {
			// Only a "#" link does anything on click. A link with any other URL stops doing
			// anything once its URLSpan is removed.
			ClickableSpan linkSpan = new ClickableSpan() {
				@Override
				public final void onClick(View view) {
					// Handle clicks on links with URL "#" by launching the data usage intent
					if (urlSpan.getURL().equals("#")) {
						try {
							startActivity(WhatsAppUtils.createDataUsageIntent());
						}
						catch (ActivityNotFoundException e) {
							// If no activity handles the intent, the error is logged and the app
							// keeps running.
							e.printStackTrace();
						}
					}
				}
			};
			
			// Set the clickable span and remove the original span
			strBuilder.setSpan(linkSpan, strBuilder.getSpanStart(urlSpan), strBuilder.getSpanEnd(urlSpan), strBuilder.getSpanFlags(urlSpan));
			// The span is removed only after setSpan has read its start, end and flags. Once
			// removed, these read back as -1 and 0.
			strBuilder.removeSpan(urlSpan);
		}
		
		// Apply the new spannable text
		descriptionTextView.setText(strBuilder);
		// Without LinkMovementMethod the TextView does not pass taps on to ClickableSpans.
		descriptionTextView.setMovementMethod(LinkMovementMethod.getInstance());
		
		return root;
	}
}
