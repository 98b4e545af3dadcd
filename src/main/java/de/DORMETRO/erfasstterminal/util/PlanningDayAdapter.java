/*
 * Supplies one list row per PlanningDayItem in a fixed array. getView inflates the layout only
 * when no recycled row is given, and it caches the entry container and both day texts in a holder
 * kept as the view tag. It then sets the day texts and rebuilds the entry list with one
 * PlanningDayEntryItemView per entry, each sharing the same person dialog.
 */
package de.DORMETRO.erfasstterminal.util;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.DORMETRO.erfasstterminal.data.PlanningDayEntryItem;
import de.DORMETRO.erfasstterminal.data.PlanningDayItem;
import de.eins.zwei.drei.erfasst.terminal.R;

import java.util.List;

public class PlanningDayAdapter extends BaseAdapter {
    private Context context;
    private int layoutResourceId;
    private PlanningDayItem data[];
    /**
     * Passed unchanged to every entry view so that they all open the same person dialog.
     */
    private PlanningDayEntryItemView.PlanningPersonDialog dialog;

    public PlanningDayAdapter(Context context, int layoutResourceId, PlanningDayItem[] data, PlanningDayEntryItemView.PlanningPersonDialog dialog) {
        this.context = context;
        this.layoutResourceId = layoutResourceId;
        this.data = data;
        this.dialog = dialog;
    }

    @Override
    public int getCount() {
        // The array is read directly, so data must not be null.
        return this.data.length;
    }

    @Override
    public Object getItem(int position) {
        return data[position];
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids are not stable if the array is replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PlanningDayItemHolder holder = null;
        View row = convertView;

        if (row == null) {
            // The context must be an Activity, because its layout inflater is obtained through
            // this cast.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new PlanningDayItemHolder();
            holder.llEntries = (LinearLayout) row.findViewById(R.id.planning_overview_day_list);
            holder.txtDay = (TextView) row.findViewById(R.id.planning_overview_day);
            holder.txtDayName = (TextView) row.findViewById(R.id.planning_overview_day_name);

            row.setTag(holder);
        } else {
            // A recycled row reuses the holder created when it was inflated, which avoids
            // repeating findViewById.
            holder = (PlanningDayItemHolder) row.getTag();
        }

        PlanningDayItem item = data[position];
        holder.txtDay.setText(item.getDay());
        holder.txtDayName.setText(item.getDayName());

        fillList(holder.llEntries, item.Entries);

        return row;
    }

    private void fillList(LinearLayout layout, List<PlanningDayEntryItem> entries) {
        // Recycled rows still hold the previous day's entry views, so these are removed before the
        // current entries are added.
        layout.removeAllViews();

        for (PlanningDayEntryItem entry : entries) {
            PlanningDayEntryItemView view = new PlanningDayEntryItemView(entry, context, dialog);
            layout.addView(view);
        }
    }

    private static class PlanningDayItemHolder {
        LinearLayout llEntries;
        TextView txtDay;
        TextView txtDayName;
    }
}
