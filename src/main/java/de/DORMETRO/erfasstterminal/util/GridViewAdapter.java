/*
 * Fills grid cells from a list of SelectBaustelleTaetigkeit.Item, giving every cell the same
 * height, computed once from the screen size. Each cell shows the item name. When the item has a
 * distance, it also shows a distance line that takes a quarter of the cell and turns green within
 * the item's range.
 */
package de.DORMETRO.erfasstterminal.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.DORMETRO.erfasstterminal.SelectBaustelleTaetigkeit;
import de.eins.zwei.drei.erfasst.terminal.R;

import java.util.List;

public class GridViewAdapter<T> extends ArrayAdapter<T>{
	
	private Activity context;

    private List<SelectBaustelleTaetigkeit.Item> items;
    private int layout;
    private int view_height;

	public GridViewAdapter(Activity context, int textViewResourceId, List<SelectBaustelleTaetigkeit.Item> items) {
		super(context, textViewResourceId);
		this.context = context;
        this.layout = textViewResourceId;
		this.items = items;

        //Berechne Höhe des Views
        Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int height = size.y;
        // Integer steps truncate: a 1920 px display gives 1920 * 66 / 100 = 1267, then / 3 = 422
        // px, so three rows fill about two thirds of the screen.
        this.view_height = height * 66 /100 / 3;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = null;
		
        // New rows are inflated once and keep their ViewHolder as tag, so recycled rows reuse it
        // and skip findViewById.
        if(convertView == null) {
        	 LayoutInflater inflater = context.getLayoutInflater();  
             row = inflater.inflate(layout, null, true);
             ViewHolder holder = new ViewHolder();
             holder.ParentView = row;
             holder.Name = (TextView) row.findViewById(R.id.gv_layout_name);
             holder.Distance = (TextView) row.findViewById(R.id.gv_layout_distance);
             row.setTag(holder);
        } else { 
        	row = convertView;
        }
        ViewHolder holder = (ViewHolder)row.getTag();
        SelectBaustelleTaetigkeit.Item item = items.get(position);
        holder.Name.setText(item.Name);

        int name_height = this.view_height;
        if (item.Distance != null){
            holder.Distance.setVisibility(TextView.VISIBLE);
            holder.Distance.setText(item.GetDistanceString());

            // There is one unit of tolerance: a distance of 101 with a range of 100 is still
            // green, and a null range always gives black.
            if (item.Range != null && item.Distance <= item.Range + 1)
            {
                holder.Distance.setTextColor(Color.parseColor("#5cb85c"));
            }
            else
            {
                // Reset explicitly because a recycled row may still carry the green colour.
                holder.Distance.setTextColor(Color.BLACK);
            }

            // The name gets three quarters: with 422, the distance takes 422 / 4 = 105 and the
            // name 422 - 105 = 317.
            name_height = name_height - name_height / 4;
            holder.Distance.setLayoutParams(new LinearLayout.LayoutParams(
                    new AbsListView.LayoutParams(GridView.LayoutParams.MATCH_PARENT, view_height / 4)));
        }
        else
        {
            // Hidden with GONE, so the name keeps the full cell height.
            holder.Distance.setVisibility(TextView.GONE);
        }
        holder.Name.setLayoutParams(new LinearLayout.LayoutParams(
                new AbsListView.LayoutParams(GridView.LayoutParams.MATCH_PARENT, name_height)));
        holder.ParentView.setLayoutParams(new LinearLayout.LayoutParams(
                new AbsListView.LayoutParams(GridView.LayoutParams.MATCH_PARENT, view_height)));

        return holder.ParentView;
	}
	
	static class ViewHolder {
		public TextView   Name;
        public TextView   Distance;
        public View ParentView;
	}

}
