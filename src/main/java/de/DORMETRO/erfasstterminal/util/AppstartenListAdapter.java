/*
 * Turns a list of Appstarten into list rows showing icon and name, reusing the app-selection item
 * layout with its checkbox hidden. The adapter holds the caller's list itself, and row ids are
 * simply positions.
 */
package de.DORMETRO.erfasstterminal.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.eins.zwei.drei.erfasst.terminal.R;

import java.util.ArrayList;

/**
 * Zeilen der Liste "App starten": Icon und Name, ohne Auswahlbox.
 */
public class AppstartenListAdapter extends BaseAdapter {
	private LayoutInflater lInflater;
	private ArrayList<Appstarten> objects;

	public AppstartenListAdapter(Context context, ArrayList<Appstarten> apps) {
		// Keeps the caller's list, not a copy.
		objects = apps;
		lInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return objects.size();
	}

	@Override
	public Object getItem(int position) {
		return objects.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = lInflater.inflate(R.layout.dialog_appauswahl_item, parent, false);
			// Only freshly inflated rows need the checkbox hidden; recycled rows came from this
			// same branch earlier.
			view.findViewById(R.id.cbBox).setVisibility(View.GONE);
		}

		// Icon and name are set on every call, because a recycled row still shows its previous
		// app.
		Appstarten a = getAppstarten(position);

		// Anwendungs-Icon setzen
		((ImageView) view.findViewById(R.id.ivImage)).setImageDrawable(a.icon);

		// Anwendungs-Name setzen
		((TextView) view.findViewById(R.id.tvName)).setText(a.name);

		return view;
	}

	// App der Zeile zurückgeben
	public Appstarten getAppstarten(int position) {
		return (Appstarten) getItem(position);
	}
}
