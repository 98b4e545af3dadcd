/*
 * Shows Appauswahl entries as rows with icon, name and checkbox, and keeps each entry's box field
 * in step with its checkbox. resetBox sets the selection from a package string in which each entry
 * ends with ';'. itemClickBoxChange toggles entries by package name, and getBox collects the
 * checked ones.
 */
package de.DORMETRO.erfasstterminal.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import de.eins.zwei.drei.erfasst.terminal.R;

import java.util.ArrayList;

public class AppauswahlListAdapter extends BaseAdapter {
    Context ctx;
    LayoutInflater lInflater;
    ArrayList<Appauswahl> objects;

    public AppauswahlListAdapter(Context context, ArrayList<Appauswahl> apps) {
        ctx = context;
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
            // Rows are recycled: a new view is inflated only when convertView is null, so every
            // field below must be reset for the current position.
            view = lInflater.inflate(R.layout.dialog_appauswahl_item, null);
        }
        
        Appauswahl a = getApplication(position);
        
        // Anwendungs-Icon setzen
        ((ImageView) view.findViewById(R.id.ivImage)).setImageDrawable(a.icon);
        
        // Anwendungs-Name setzen
        ((TextView) view.findViewById(R.id.tvName)).setText(a.name);
        
        // Anwendungs-Auswahl auslesen und übernehmen
        CheckBox cbBox = (CheckBox) view.findViewById(R.id.cbBox);
        cbBox.setOnCheckedChangeListener(myCheckChangList);
        // The tag must be set before setChecked, because setChecked fires the listener, which
        // looks up its item by tag. Otherwise a recycled row would write its state into the item
        // it showed before.
        cbBox.setTag(position);
        cbBox.setChecked(a.box);
        
        return view;
    }
    
    // Anwendungs-Auswahl verfolgen. Speichert Veränderungen in der Array-Liste
    public CompoundButton.OnCheckedChangeListener myCheckChangList = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            getApplication((Integer) buttonView.getTag()).box = isChecked;
        }
    };
    
    // Anwendung der Auswahl zurueckgeben
    Appauswahl getApplication(int position) {
        return ((Appauswahl) getItem(position));
    }
    
    // Gibt alle ausgewählten Anwendungen zurück
    public ArrayList<Appauswahl> getBox() {
        // Holds the adapter's own Appauswahl objects, so changing them changes the adapter's list
        // too.
        ArrayList<Appauswahl> box = new ArrayList<Appauswahl>();
        for (Appauswahl app : objects) {
            if (app.box)
                box.add(app);
        }
        return box;
    }
    
    // Auswahlliste zurücksetzen und neu übernehmen
    public void resetBox(String vergleich) {
        for (Appauswahl app : objects) {
            // Each package must appear followed by ';'; e.g. "com.a;com.b;" checks com.a and com.b
            // and unchecks all others.
            if (!vergleich.contains(app.packageName+";")) {
                app.box = false;
            } else {
                app.box = true;
            }
        }
    }

    // Auswahl der Anwendung umschalten
    public void itemClickBoxChange(String application) {
        for (Appauswahl app : objects) {
            // Null-safe comparison; every entry with a matching package name is toggled, so
            // duplicates flip together.
            if (application == null ? app.packageName == null : application.equals(app.packageName)) {
                if (app.box) {
                    app.box = false;
                } else {
                    app.box = true;
                }
            }
        }
    }
    
    // Anwendung zurückgeben
    public Appauswahl getApp(int position){
        return ((Appauswahl) getItem(position));
    }
}
