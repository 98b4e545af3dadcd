/*
 * Lists one person's tickets under headers: today, yesterday, then one group per older month with
 * the newest month first. onResume reloads the tickets and rebuilds a MergeAdapter of header views
 * and per-group TicketListAdapters. Tapping an item opens a TicketDialog for that ticket. The
 * new-ticket button starts Antrag for a result, and a result carrying cIntent is passed on to this
 * screen's caller before the screen closes.
 */
package de.DORMETRO.erfasstterminal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.commonsware.cwac.merge.MergeAdapter;

import de.DORMETRO.erfasstterminal.data.Ticket;
import de.DORMETRO.erfasstterminal.data.TicketListItem;
import de.DORMETRO.erfasstterminal.util.ChipScanLogger;
import de.DORMETRO.erfasstterminal.util.TicketDialog;
import de.DORMETRO.erfasstterminal.util.TicketListAdapter;
import de.eins.zwei.drei.erfasst.terminal.R;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

public class AntragUebersicht extends BaseActivity {
    private String personalIdent; 
    private ListView ticketList;
    private Button newTicket;
    private Button backButton;
    private int requestCodeAntrag = 1;
    private MergeAdapter ticketListAdapter;
    private LayoutInflater inflater;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_antrag_uebersicht);

        personalIdent = getIntent().getStringExtra("personalIdent");
        
        // A ChipScanLogger passed in the intent records that this screen was opened for the
        // person.
        if (getIntent().hasExtra("logger")) {
            ChipScanLogger logger = (ChipScanLogger)getIntent().getSerializableExtra("logger");
            logger.ActivityOpened("AntragUebersicht", personalIdent);
            logger.Log(getContext());
        }
        
        setupTicketList();
        setupButtons();
    }

    private void setupButtons() {
        newTicket = (Button)findViewById(R.id.bNewTicket);
        newTicket.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {                
                Intent openNewTicket = new Intent(getContext(), Antrag.class);
                openNewTicket.putExtra("personalIdent", personalIdent);
                // The result comes back in onActivityResult, tagged with requestCodeAntrag.
                startActivityForResult(openNewTicket, requestCodeAntrag);
			}
        });
        
        backButton = (Button)findViewById(R.id.bTicketsBack);
        backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                finish();
			}
        });
    }

    private void setupTicketList() {
        ticketList = (ListView)findViewById(R.id.lvTicketList);
        ticketList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View arg1, int position, long id) {
                TicketListItem ticketListItem = (TicketListItem) ticketList.getItemAtPosition(position);
                showInfoDialog(ticketListItem.Ident);
            }
        });
    }

    private void refreshTicketList() {
        List<TicketListItem> tickets = Ticket.loadPersonalTicketOverview(getContext(), personalIdent);
        ticketListAdapter = getMergeAdapter(tickets);
        ticketList.setAdapter(ticketListAdapter);
    }

    private MergeAdapter getMergeAdapter(List<TicketListItem> tickets) {
        MergeAdapter mergeAdapter = new MergeAdapter();
        
        // A null list shows only the "no requests" header. A non-null empty list yields an adapter
        // with no headers and no rows.
        if (tickets == null) {
        	mergeAdapter.addView(getListHeaderView("Keine Anträge vorhanden"));
        	return mergeAdapter;
        }
        
        List<TicketAdapterAndHeader> adapterList = splitTicketListIntoAdapter(tickets);
        
        for (TicketAdapterAndHeader a : adapterList) {
        	mergeAdapter.addView(a.Header);
        	mergeAdapter.addAdapter(a.Adapter);
		}
        
        return mergeAdapter;
    }

    private List<TicketAdapterAndHeader> splitTicketListIntoAdapter(List<TicketListItem> tickets) {
    	// Sorts the caller's list in place. The comparator's order is kept inside each group,
    	// because items are appended in sorted order.
    	Collections.sort(tickets, new TicketListItem.TicketListItemComparator());
        
   	 	List<TicketListItem> forToday = null;
	    List<TicketListItem> forYesterday = null;
	    List<TicketListItem> older = null;
    	
	    for(TicketListItem i : tickets) {
	   	 	// Each item goes to the first group that matches. Lists are created lazily, so a group
	   	 	// with no items stays null and later gets no header.
	   	 	if (i.lastChangeWasToday()) {
	   	 		if (forToday == null)
	   	 			forToday = new ArrayList<TicketListItem>();
	   	 		forToday.add(i);
	   	 	} else if (i.lastChangeWasYesterday()) {
	   	 		if (forYesterday == null)
	   	 			forYesterday = new ArrayList<TicketListItem>();
	   	 		forYesterday.add(i);
	   	 	} else {
	   	 		if (older == null)
	   	 			older = new ArrayList<TicketListItem>();
	   	 		older.add(i);
	   	 	}
	   	}
	   
	   	return createTicketAdapterList(forToday, forYesterday, older);
	}

    private List<TicketAdapterAndHeader> createTicketAdapterList(List<TicketListItem> forToday, List<TicketListItem> forYesterday, List<TicketListItem> older) {
        List<TicketAdapterAndHeader> result = new ArrayList<TicketAdapterAndHeader>();

        if (forToday != null)
            result.add(createAdapterAndHeader(forToday, TicketPeriod.TODAY));

        if (forYesterday != null)
            result.add(createAdapterAndHeader(forYesterday, TicketPeriod.YESTERDAY));
        
        if (older != null) {
        	// TreeMap keys are month-start times in milliseconds, so values come out oldest month
        	// first. Reversing shows the newest month first, e.g. items from January and March
        	// give keys Jan < Mar, which are shown as March, then January.
        	TreeMap<Long, List<TicketListItem>> monthLists = splitTicketListToMonths(older);
            List<TicketAdapterAndHeader> monthAdapters = new ArrayList<TicketAdapterAndHeader>();

            for (List<TicketListItem> monthList : monthLists.values()) {
				TicketAdapterAndHeader a = createAdapterAndHeader(monthList, TicketPeriod.MONTH);
                monthAdapters.add(a);
			}
            
            Collections.reverse(monthAdapters);
            result.addAll(monthAdapters);
        }
        
        return result;
    }

    private TicketAdapterAndHeader createAdapterAndHeader(List<TicketListItem> ticketListItems, TicketPeriod type) {
        // Each group gets its own adapter over an array copy of its items, with a header built
        // from the group's period.
        TicketListAdapter adapter = new TicketListAdapter(this, R.layout.ticket_list_item, ticketListItems.toArray(new TicketListItem[ticketListItems.size()]));
        return new TicketAdapterAndHeader(adapter, type);
    }

    private TreeMap<Long, List<TicketListItem>> splitTicketListToMonths(List<TicketListItem> tickets) {
        TreeMap<Long, List<TicketListItem>> result = new TreeMap<Long, List<TicketListItem>>();

        for (TicketListItem item : tickets) {
            long key = getKeyForTreeMap(item.LastChange);

            List<TicketListItem> list = result.get(key);

            if (list == null) {
                list = new ArrayList<TicketListItem>();
                result.put(key, list);
            }

            list.add(item);
        }

        return result;
    }
    
    /**
     * Clears the time fields and sets the day to 1, so every timestamp in the same month and year
     * maps to the same key. For example, the 15th at 14:30 and the 3rd at 09:00 of one month both
     * give midnight on the 1st.
     */
    private long getKeyForTreeMap(Calendar cal) {
        Calendar firstOfMonthWithoutTime = (Calendar)cal.clone();
        firstOfMonthWithoutTime.set(Calendar.HOUR_OF_DAY, cal.getActualMinimum(Calendar.HOUR_OF_DAY));
        firstOfMonthWithoutTime.set(Calendar.MINUTE, cal.getActualMinimum(Calendar.MINUTE));
        firstOfMonthWithoutTime.set(Calendar.SECOND, cal.getActualMinimum(Calendar.SECOND));
        firstOfMonthWithoutTime.set(Calendar.MILLISECOND, cal.getActualMinimum(Calendar.MILLISECOND));
        firstOfMonthWithoutTime.set(Calendar.DAY_OF_MONTH, cal.getActualMinimum(Calendar.DAY_OF_MONTH));
        
        return firstOfMonthWithoutTime.getTimeInMillis();
    }

    private View getListHeaderView(String title) {
        // The inflater is fetched once and reused for every header.
        if (inflater == null)
            inflater = getLayoutInflater();

        View v = inflater.inflate(R.layout.ticket_list_header, null);
        TextView header = (TextView)v.findViewById(R.id.tvTicketListHeader);
        header.setText(title);

        return v;
    }

    private void showInfoDialog(String ticketIdent) {
        // Loads the full ticket by ident, since the list items hold only overview data.
        Ticket ticket = Ticket.loadTicketByIdent(getContext(), ticketIdent);
        TicketDialog dialog = new TicketDialog(getContext(), ticket);
        dialog.show();
    }

    @Override
    public void onResume() {
        super.onResume();    
        // Reloading in onResume means a ticket saved in Antrag appears when the user returns to
        // this screen.
        refreshTicketList();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {   	
    	super.onActivityResult(requestCode, resultCode, data);

        // A result from Antrag that carries cIntent is forwarded unchanged to this screen's
        // caller, and this screen then closes.
        if (requestCode == requestCodeAntrag && data != null && data.hasExtra("cIntent")) {
            setResult(Activity.RESULT_OK, data);
            finish();
        }
    }

    private Context getContext() {
        return this;
    }

    private enum TicketPeriod { TODAY, YESTERDAY, MONTH }

    /**
     * Pairs a group's adapter with its header view. The header is built in the constructor, so
     * Header is ready once the object exists.
     */
    private class TicketAdapterAndHeader {
        public TicketListAdapter Adapter;
        public View Header;
        private TicketPeriod Type;

        public TicketAdapterAndHeader(TicketListAdapter adapter, TicketPeriod type) {
            Adapter = adapter;
            Type = type;
            setHeaderView();
        }

        private void setHeaderView() {
            String label = "";

            switch (Type) {
				case TODAY:
					label = "Heute";
					break;
	
				case YESTERDAY:
					label = "Gestern";
					break;
	
				case MONTH:
					// The month name comes from the first item's LastChange, using the default
					// locale's month names, e.g. Calendar.MONTH 0 gives January in an English
					// locale. Only the month is shown, not the year.
					if (Adapter.getCount() > 0) {
						TicketListItem listItem = (TicketListItem) Adapter.getItem(0);
						label = new DateFormatSymbols().getMonths()[listItem.LastChange.get(Calendar.MONTH)];
					} else {
						label = "Monat";
					}
					break;
			}
            
            Header = getListHeaderView(label);
        }
    }
}
