/*
 * Pulls tickets from the REST webservice into local storage and refreshes employee time data
 * through PersonManager. updateTickets checks the network and a login test, then runs a pass for
 * new or changed tickets and, when VersionControl.geloeschteTickets allows it, a pass for deleted
 * ones. Each pass reads its stored SyncRequest by name and sends that LastChangeCount with today's
 * date. It then saves every returned ticket and writes back the counter of the last ticket saved
 * while no save has failed. Both passes share getTicketsFromWebservice, which returns null on any
 * caught exception.
 */
package de.DORMETRO.erfasstterminal.util;

import android.content.Context;

import com.dormetro.eins.zwei.drei.erfasst.sync.SyncRequest;
import com.dormetro.eins.zwei.drei.erfasst.sync.web.JsonRESTHandler;
import com.dormetro.eins.zwei.drei.erfasst.sync.web.WebserviceHandler;
import com.dormetro.eins.zwei.drei.erfasst.sync.webREST.RESTSyncFactory;

import de.DORMETRO.erfasstterminal.data.SQLiteAdapterBase;
import de.DORMETRO.erfasstterminal.data.Ticket;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONArray;
import org.json.JSONException;

public class AutoSync {
    private Context mContext;
    private SQLiteAdapterBase mAdapter;

    public AutoSync(SQLiteAdapterBase adapter, Context context)
    {
        mAdapter = adapter;
        mContext = context;
    }

    public void checkAndUpdateMitarbeiter()
    {
        PersonManager.updatePeronalzeiten(getContext(), mAdapter, null);
    }

    public boolean updateTickets()
    {
        // Returns false before any ticket request when there is no network or the connection test
        // with the stored URL and credentials fails.
        if(!webserviceIsAvailable())
            return false;

        boolean newSuccess = updateNewTickets(mAdapter);

        if(VersionControl.geloeschteTickets(getContext())) {
            // deleted tickets are only synced if the new tickets were synced successfully
            return newSuccess && updateDeletedTickets(mAdapter);
        }

        return newSuccess;
    }

    /**
     * Returns an empty list when the response is not a success or holds no JSON array, but null
     * when anything throws, including one malformed ticket; callers count null as failure and an
     * empty list as success with nothing to save.
     */
    private List<Ticket> getTicketsFromWebservice(String requestUrl)
    {
        List<Ticket> loadedTickets = new ArrayList<Ticket>();
        JSONArray array = new JSONArray();

        try {
            HttpGet get = new HttpGet(requestUrl);

            get.setHeader("User-Agent", "Terminal/");
            // Builds an HTTP Basic header from username and password joined by a colon; getBytes
            // uses the platform default charset.
            get.setHeader("Authorization", "Basic " + Base64.encodeBytes((CustomSettings.getUsername(mContext) + ":" + CustomSettings.getPassword(mContext)).getBytes()));
            get.addHeader("Content-Type", WebserviceHandler.JSON_UTF8);

            final BasicHttpParams httpParams = new BasicHttpParams();
            // Allows 30 seconds to connect and 90 seconds of socket inactivity while reading.
            HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
            HttpConnectionParams.setSoTimeout(httpParams, 90000);

            //noinspection deprecation
            HttpClient client = (HttpClient) JsonRESTHandler.getHttpClient(CustomSettings.getServiceURL(mContext), httpParams);
            HttpResponse response = client.execute(get);
            JsonRESTHandler.RESTResponse restResponse = new JsonRESTHandler.RESTResponse(response);

            if(restResponse.isSuccess())
            {
                array = restResponse.getAsJSONArray();

                if(array != null)
                {
                    for (int i = 0; i < array.length(); i++) {
                        loadedTickets.add(Ticket.fromJSON(array.getJSONObject(i)));
                    }
                }
            }

            return loadedTickets;
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Uses the sync state named TS_Tickets, so its counter advances independently of the
     * deleted-ticket pass.
     */
    private boolean updateNewTickets(SQLiteAdapterBase adapter)
    {
        boolean success = true;
        SyncRequest request = getTicketSyncRequest(adapter, "TS_Tickets");

        String requestUrl = CustomSettings.getServiceURL(mContext) + "/lohndaten/tickets?"+
                "LstChgCnt=" + request.LastChangeCount+
                "&DatumBis=" + SQLiteAdapterBase.getDateFormatterDE().format(Calendar.getInstance().getTime());

        List<Ticket> loadedTickets = getTicketsFromWebservice(requestUrl);

        if(loadedTickets != null)
        {
            for (Ticket ticket : loadedTickets)
            {
                // The counter is copied before saving but only stored while every save so far
                // succeeded: with tickets at counters 5, 6 and 7 where 6 fails, the stored state
                // stays at 5 and the next run asks again from 5.
                request.LastChangeCount = ticket.lstChgCnt;
                request.LastChangeDate = ticket.LastChange.getTime();

                boolean subSuccess = ticket.save(mContext);

                if(!subSuccess)
                    success = subSuccess;
                else if(success)
                    adapter.updateSyncState(request);
            }
        }
        else
            success = false;

        return success;
    }

    /**
     * Same flow as updateNewTickets against the deleted endpoint with its own TS_Tickets_deleted
     * state; each ticket is flagged IsDeleted before it is saved.
     */
    private boolean updateDeletedTickets(SQLiteAdapterBase adapter)
    {
        boolean success = true;
        SyncRequest request = getTicketSyncRequest(adapter, "TS_Tickets_deleted");

        String requestUrl = CustomSettings.getServiceURL(mContext) + "/lohndaten/tickets/deleted?"+
                "LstChgCnt=" + request.LastChangeCount+
                "&DatumBis=" + SQLiteAdapterBase.getDateFormatterDE().format(Calendar.getInstance().getTime());

        List<Ticket> loadedDeletedTickets = getTicketsFromWebservice(requestUrl);

        if(loadedDeletedTickets != null)
        {
            for (Ticket ticket : loadedDeletedTickets)
            {
                request.LastChangeCount = ticket.lstChgCnt;
                request.LastChangeDate = ticket.LastChange.getTime();

                ticket.IsDeleted = true;
                boolean subSuccess = ticket.save(mContext);

                if(!subSuccess)
                    success = subSuccess;
                else if(success)
                    adapter.updateSyncState(request);
            }
        }
        else
            success = false;

        return success;
    }

    private SyncRequest getTicketSyncRequest(SQLiteAdapterBase adapter, String requestName)
    {
        // Returns whatever the adapter stores under requestName; its LastChangeCount goes straight
        // into the request URL.
        return adapter.getSyncState(requestName);
    }

    private boolean webserviceIsAvailable()
    {
        // The connection test only runs once the device reports a network, so offline calls return
        // false without a request.
        if(SyncUtil.isNetworkAvailable(mContext))
        {
            if (RESTSyncFactory.testConnection(mContext,
                    CustomSettings.getServiceURL(mContext),
                    CustomSettings.getUsername(mContext),
                    CustomSettings.getPassword(mContext)))
                return true;
        }

        return false;
    }

    private Context getContext()
    {
        return this.mContext;
    }
}
