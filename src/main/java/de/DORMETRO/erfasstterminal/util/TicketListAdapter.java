/*
 * Renders each ticket list row into a single TextView. The status icon is set as a left compound
 * drawable, and a styled text is built from an optional bold title, the date with an optional
 * time, the formatted last change and optional text. Rows are recycled through convertView, so
 * every property is set again on each call.
 */
package de.DORMETRO.erfasstterminal.util;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.DORMETRO.erfasstterminal.data.TicketListItem;

/**
 * Zeilen der Antragsübersicht. Die Zeile ist ein TextView: links das Status-Icon, daneben
 * Titel, Zeitraum, letzte Änderung und Antragstext.
 */
public class TicketListAdapter extends ArrayAdapter<TicketListItem> {
	private int resource;

	public TicketListAdapter(Context context, int resource, TicketListItem[] items) {
		super(context, resource, items);
		this.resource = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The layout resource must have a TextView as its root, or this cast fails.
		TextView row = (TextView) (convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(resource, parent, false));
		TicketListItem item = getItem(position);

		row.setCompoundDrawablesWithIntrinsicBounds(item.Status.resource(), 0, 0, 0);
		row.setCompoundDrawablePadding(16);

		SpannableStringBuilder text = new SpannableStringBuilder();
		if (!TextUtils.isEmpty(item.Title)) {
			text.append(item.Title);
			// The span covers only the title, because the newline is appended after it.
			text.setSpan(new StyleSpan(Typeface.BOLD), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			text.append("\n");
		}

		text.append(item.getDateString());
		String time = item.getTimeString();
		if (time != null)
			text.append(", ").append(time);

		text.append("\n").append(item.getFormattedLastChange(false));

		if (!TextUtils.isEmpty(item.Text))
			text.append("\n").append(item.Text);

		row.setText(text);
		return row;
	}
}
