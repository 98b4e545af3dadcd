/*
 * Keeps a local SQLite store in step with a JSON REST service, through a JsonRESTHandler built
 * from the stored username and password. performUpload pushes pending local changes through upload
 * handlers. performSynchronization pulls changed rows and then deleted rows table by table, paging
 * on a hex change counter, and afterwards refreshes settings, per-person rights, account balances
 * and planning data. Progress for each table lives in a SyncRequest read with getSyncState and
 * written back with updateSyncState, so a later run asks only for changes past the stored counter.
 * The blocked flag, set through block, stops the item and page loops, and performSynchronization
 * and syncPlanung clear it at their end.
 */
package com.dormetro.eins.zwei.drei.erfasst.sync.webREST;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import com.dormetro.eins.zwei.drei.erfasst.sync.ISyncFactory;
import com.dormetro.eins.zwei.drei.erfasst.sync.SyncRequest;
import com.dormetro.eins.zwei.drei.erfasst.sync.web.JsonRESTHandler;
import com.dormetro.eins.zwei.drei.erfasst.sync.web.WebserviceHandler;

import de.DORMETRO.erfasstterminal.data.SQLiteAdapterBase;
import de.DORMETRO.erfasstterminal.util.CustomSettings;
import de.DORMETRO.erfasstterminal.util.GoogleLog;
import de.DORMETRO.erfasstterminal.util.GoogleLogStopWatch;
import de.DORMETRO.erfasstterminal.util.ManyToManyManager;
import de.DORMETRO.erfasstterminal.util.SyncUtil;
import de.DORMETRO.erfasstterminal.util.VersionControl;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An instance can only be built when credentials are stored, and all its instance-level requests
 * share the one handler created in the constructor; the static helpers below take their own URL
 * and credentials instead.
 */
public class RESTSyncFactory implements ISyncFactory {

    /**
     * Used for every CustomSettings and VersionControl lookup, for the GoogleLog stopwatches and
     * error log, and to reach the database instance.
     */
    private Context mContext = null;
    /**
     * Created once in the constructor from the stored username and password, so a credential
     * change needs a new instance to take effect.
     */
    private JsonRESTHandler mJsonHandler = null;
    /**
     * Checked before each item and each page in the download loops; once set, the current page
     * stops after the item in hand, the items already handled are still committed, and no further
     * page is fetched.
     */
    private boolean blocked = false;

    /**
     * Only null is rejected, so an empty username or password still yields a handler; a null value
     * throws here and no instance is created.
     */
    public RESTSyncFactory(Context context) {
        this.mContext = context;

        String user = CustomSettings.getUsername(context);
        String pw = CustomSettings.getPassword(context);

        if (pw != null && user!= null)
            mJsonHandler = new JsonRESTHandler(context, user, pw);
        else
            throw new RuntimeException("Password or Username not set");
    }

    @Override
    protected void finalize() throws Throwable {
        this.mContext = null;
        this.mJsonHandler = null;
        super.finalize();
    }

    @Override
    public void logout() {
    }

    /**
     * Only raises the flag; a request already in flight finishes, and the stop takes effect at the
     * next item or page check.
     */
    public void block()
    {
        blocked = true;
    }

    /**
     * Also called at the end of performSynchronization and syncPlanung, so a block raised during
     * one run does not carry over into the next.
     */
    public void cancelBlock()
    {
        blocked = false;
    }

    public boolean performUpload(SQLiteAdapterBase db)
    {
        // The stopwatch spans the whole upload pass, including both handlers and their delete-sync
        // loops.
        GoogleLogStopWatch sw = new GoogleLogStopWatch(mContext, 3000, null, "performUpload");
        sw.Start();
        boolean ok = true;

        final String serviceURL = CustomSettings.getServiceURL(this.mContext);

        try
        {
            // List order is upload order: personnel times are sent before tickets.
            List<AbstractUploadHandler> uploadHandlers = new ArrayList<AbstractUploadHandler>();
            uploadHandlers.add(new EZ_PersonalzeitenUploadHandler(mContext));
            uploadHandlers.add(new TS_TicketUploadHandler());
            SQLiteDatabase writable=db.getWritableDatabase();

            // Because ok sits left of the short-circuit &&, once a handler reports failure the
            // remaining handlers are not called at all in this pass.
            for (AbstractUploadHandler absHandler : uploadHandlers) {
                if (absHandler.isMultiUpload()) {
                    ok = ok && handleMultiUpload(absHandler, writable, serviceURL, db);
                }
                else {
                    ok = ok && handleSingleUpload(absHandler, writable, serviceURL, db);
                }
            }

        }
        catch(Exception e1)
        {
            // Errors from the uploads themselves are caught inside handleMultiUpload and
            // handleSingleUpload, so this catch sees failures from building the handlers or
            // opening the database.
            LogError(e1);
            ok = false;
        }

        sw.Stop();

        return ok;
    }

    /**
     * Aligns the server answer with the request by ClientReference. When both arrays have the same
     * length the server array is returned unchanged. Otherwise one entry per request item is
     * built, in request order. Example: request references A, B, C and a response holding only A
     * and C give [responseA, {ClientReference: B}, responseC].
     */
    private JSONArray prepareResponse (JSONArray req, JSONArray res){
        if (req.length()== res.length()) {
            return res;
        }
        JSONArray response = new JSONArray();
        for (int i= 0; i < req.length(); i++){
            try {
                JSONObject obj = req.getJSONObject(i);
                JSONObject f = findObjInArray(res, "ClientReference", obj.getString("ClientReference"));
                // A request item with no matching answer gets a stub that carries only its
                // ClientReference, so the upload handler still receives one entry per item sent.
                if (f == null)  {
                    f = new JSONObject();
                    f.put("ClientReference", obj.getString("ClientReference"));
                }

                response.put(f);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return response;
    }

    /**
     * Used for the locked-data conflict, this always rebuilds the array in request order, even
     * when the lengths match. Unmatched items get a stub holding their ClientReference and an
     * Ident copied from the request's ClientID.
     */
    private JSONArray prepareResponseOnLockedData (JSONArray req, JSONArray res){
        JSONArray response = new JSONArray();
        for (int i= 0; i < req.length(); i++){
            try {
                JSONObject obj = req.getJSONObject(i);
                JSONObject f = findObjInArray(res, "ClientReference", obj.getString("ClientReference"));
                if (f == null)  {
                    f = new JSONObject();
                    f.put("ClientReference", obj.getString("ClientReference"));
                    f.put("Ident", obj.getString("ClientID"));
                }
                response.put(f);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return response;
    }

    /**
     * Linear scan that returns the first object whose propName value equals searchFor; objects
     * lacking the property are skipped, and null means no match. Each prepare call therefore costs
     * request length times response length.
     */
    private JSONObject findObjInArray(JSONArray arr, String propName, String searchFor) throws JSONException {
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.getJSONObject(i);
            if (o.has(propName)) {
                if (searchFor.equals(o.getString(propName))) {
                    return o;
                }
            }
        }
        return null;
    }

    // Multi upload: pending items are sent grouped by person

    private boolean handleMultiUpload(AbstractUploadHandler absHandler, SQLiteDatabase db, String serviceURL, SQLiteAdapterBase dbh)
    {
        // Per pass: server deletes for local delete items, then adds and updates posted in one
        // batch per person, then, for EZ handlers other than tickets, a paged pull of server-side
        // deletions. Any exception ends the whole method with false.
        boolean ok = true;

        try
        {
            // The do-while test runs after each pass with loadCount 0 through 5, so there are at
            // most six passes.
            int loadCount= 0;

            do
            {
                // update delete items
                JSONArray updateItems = absHandler.getUpdateItems(db, true);

                // Only items with a non-null Ident are sent as a DELETE to the service URL plus
                // "/" plus that Ident; the local delete is handled only after a successful reply,
                // so a failed item is offered again on the next pass or run.
                if (updateItems != null) {
                    GoogleLogStopWatch sw = new GoogleLogStopWatch(mContext, 3000, null, "updateItemsDeletes");
                    sw.Start();

                    for (int i = 0; i < updateItems.length(); ++i) {
                        JSONObject response = updateItems.getJSONObject(i);
                        if (!response.isNull("Ident"))
                        {
                            if (mJsonHandler.sendDeleteRequest(serviceURL + absHandler.getServiceUrl() + "/" + response.getString("Ident")).isSuccess()) {
                                absHandler.handleDeleteResponse(response, db, this);
                            }
                        }
                    }
                    sw.Stop();
                }

                // update ausstehende ADDS und UPDATEs
                updateItems = absHandler.getUpdateItems(db, false);
                if(updateItems != null)
                {
                    GoogleLogStopWatch sw = new GoogleLogStopWatch(mContext, 3000, null, "updateItems");
                    sw.Start();

                    // One request per PersonalIdent group. The groups come from a HashMap, so the
                    // order in which people are sent is not fixed, while items within a group keep
                    // their original order.
                    List<List<JSONObject>> response_arr = splitToPersonUpdateItems(updateItems);
                    for(List<JSONObject> items : response_arr) {

                        JSONArray array = new JSONArray();

                        for (int i = 0; i < items.size(); i++) {
                            array.put(items.get(i));
                        }
                        // The response array is read before the status is checked because the
                        // conflict branch below needs the ClassName of its first element.
                        JsonRESTHandler.RESTResponse response = this.mJsonHandler.sendJsonRequest(serviceURL + absHandler.getServiceUrl() + "?referBy=ClientID&errorOnLockedData=true", array);
                        JSONArray res = response.getAsJSONArray();
                        // The local rows are updated inside a transaction, and endTransaction in
                        // the finally block rolls back whatever handleUploadResponse wrote if it
                        // throws before setTransactionSuccessful.
                        if (response.isSuccess()) {
                            try {
                                db.beginTransaction();
                                absHandler.handleUploadResponse(prepareResponse(array, res), db, this, true);
                                db.setTransactionSuccessful();
                            } finally {
                                db.endTransaction();
                            }
                        } else if (response.isConflictThatIsIgnoredOnTerminal((String) res.getJSONObject(0).get("ClassName"))) {
                            try {
                                db.beginTransaction();
                                absHandler.handleUploadResponse(prepareResponseOnLockedData(array, res), db, this, true);
                                db.setTransactionSuccessful();
                            } finally {
                                db.endTransaction();
                            }
                        } else {
                            // Any other failure only marks the result false; the loop goes on with
                            // the next person's group.
                            ok = false;
                        }
                    }

                    sw.Stop();
                }

                // The ticket handler is excluded even where it would pass the EZ_UploadHandler
                // test.
                if (absHandler instanceof EZ_UploadHandler && !(absHandler instanceof TS_TicketUploadHandler)) {
                    {
                        GoogleLogStopWatch sw = new GoogleLogStopWatch(mContext, 3000, null, "MultiUploadDeletes");
                        sw.Start();

                        EZ_UploadHandler ezHandler = (EZ_UploadHandler) absHandler;

                        // The deletion counter is stored under the table name plus "_deletes", for
                        // a table X the key X_deletes, apart from the table's own update counter.
                        SyncRequest deletedInfo = dbh.getSyncState(ezHandler.getTableName() + "_deletes");

                        boolean hasDeleted = false;

                        // The loop ends only when a page comes back empty or fails.
                        // handleDeleteSync receives deletedInfo and has to move its
                        // LastChangeCount forward, or the same page of up to 500 rows is requested
                        // again.
                        do {
                            hasDeleted = false;
                            Uri.Builder builder = new Uri.Builder();
                            builder.path(serviceURL).appendEncodedPath(ezHandler.getServiceUrl()).appendEncodedPath("deleted");
                            // Uri.decode turns the encoded query back into literal characters such
                            // as "$" and ";". The counter is sent as hex with a 0x prefix: a
                            // LastChangeCount of 255 gives lstChgCnt=0xff.
                            String deletedUrl = Uri.decode(builder.appendQueryParameter("lstChgCnt", "0x" + Long.toHexString(deletedInfo.LastChangeCount))
                                    .appendQueryParameter("cols", "Ident;LstChg;LstChgCnt")
                                    .appendQueryParameter("$top", "500").toString());
                            JsonRESTHandler.RESTResponse deletedResp = this.mJsonHandler.getJson(deletedUrl);

                            if (deletedResp.isSuccess()) {
                                JSONArray respJson = deletedResp.getAsJSONArray();

                                if (respJson.length() > 0) {
                                    int count = respJson.length();

                                    for (int i1 = 0; i1 < count; i1++) {
                                        JSONObject json = respJson.getJSONObject(i1);

                                        hasDeleted = true;

                                        absHandler.handleDeleteSync(json, db, deletedInfo);
                                    }
                                }
                            }

                            // The state is saved after every page, including an empty or failed
                            // one.
                            dbh.updateSyncState(deletedInfo);
                        } while (hasDeleted);

                        sw.Stop();
                    }
                }

                // updateItems now holds the add and update list fetched in this pass, so passes go
                // on while the handler still returns such items, up to the six-pass limit.
                if (updateItems == null)
                {
                    break;
                }
            }
            while(loadCount++ < 5);
        }
        catch(ClientProtocolException e)
        {
            e.printStackTrace();
            LogError(e);
            ok = false;
        }
        catch(IOException e)
        {
            e.printStackTrace();
            LogError(e);
            ok = false;
        }
        catch (JSONException e) {
            e.printStackTrace();
            LogError(e);
            ok = false;
        } catch(Exception e)
        {
            e.printStackTrace();
            LogError(e);
            ok = false;
        }
        return ok;
    }

    /**
     * Copies the array into a list in the same order; a non-object element throws JSONException.
     */
    private List<JSONObject> getJSONObjects(JSONArray allitems) throws JSONException {
        List<JSONObject> jsonObjects = new ArrayList<JSONObject>();
        for (int i = 0; i < allitems.length(); i++) {
            jsonObjects.add(allitems.getJSONObject(i));
        }
        return jsonObjects;
    }

    /**
     * Groups items by their PersonalIdent string. Example: A(p1), B(p2), C(p1) become [A, C] and
     * [B], in map iteration order. A missing key throws JSONException and a non-string value a
     * ClassCastException; both abort the multi upload through its catches.
     */
    private List<List<JSONObject>> getPersonList(List<JSONObject> allItems) throws JSONException {
        Map<String, List<JSONObject>> byPerson = new HashMap<String, List<JSONObject>>();
        for (JSONObject item : allItems) {
            String key = (String) item.get("PersonalIdent");
            if (!byPerson.containsKey(key)) {
                byPerson.put(key, new ArrayList<JSONObject>());
            }
            byPerson.get(key).add(item);
        }
        return mapToList(byPerson);
    }

    private List<List<JSONObject>> mapToList(Map<String, List<JSONObject>> byPerson) {
        return new ArrayList<List<JSONObject>>(byPerson.values());
    }

    private List<List<JSONObject>> splitToPersonUpdateItems(JSONArray updateItems) throws JSONException {
        List<JSONObject> allitems = getJSONObjects(updateItems);
        return getPersonList(allitems);
    }

    /**
     * Sends each pending item as its own request, then the delete items, then, for EZ handlers
     * other than tickets, the paged pull of server-side deletions. Unlike the multi upload, adds
     * and updates go first and deletes second. The method returns false if any item fails or an
     * exception is thrown.
     */
    private boolean handleSingleUpload(AbstractUploadHandler absHandler, SQLiteDatabase db, String serviceURL, SQLiteAdapterBase dbh)
    {
        boolean ok = true;

        try
        {
            // As in the multi upload, at most six passes.
            int loadCount= 0;
            do
            {
                // update ausstehende ADDS und UPDATEs
                JSONArray responseArr = absHandler.getUpdateItems(db, false);

                if(responseArr != null)
                {
                    // Each item is sent in a one-element array, and a failure of one item does not
                    // stop the others.
                    for(int i = 0; i < responseArr.length(); i++)
                    {
                        JSONObject response = responseArr.getJSONObject(i);
                        JsonRESTHandler.RESTResponse res = null;
                        JSONArray array = new JSONArray();
                        boolean isPut = false;
                        array.put(response);
                        boolean isNew = true;
                        // get throws JSONException when the Ident key is absent, which ends the
                        // method with false; an explicit JSON null marks the item as new.
                        if (response.get("Ident") != JSONObject.NULL) {
                            isNew = false;
                        }
                        // PUT to the item's own URL is chosen only when the service version allows
                        // PUT, the item already has an Ident, and the handler is the
                        // personnel-times handler; every other case is POSTed to the collection
                        // URL.
                        if(VersionControl.canPut(mContext) && !isNew && absHandler instanceof EZ_PersonalzeitenUploadHandler)
                        {
                            isPut = true;
                            res = this.mJsonHandler.sendJsonPutRequest(serviceURL + absHandler.getServiceUrl() + "/" + response.get("Ident"), array);
                        }
                        else
                        {
                            res = this.mJsonHandler.sendJsonRequest(serviceURL + absHandler.getServiceUrl(), array);
                        }
                        if (res.isSuccess())
                        {
                            // After a POST, non-ticket handlers get the server's answer; after a
                            // PUT, and for tickets, the array that was sent is handed back
                            // instead.
                            if (!isPut && !(absHandler instanceof TS_TicketUploadHandler)) {
                                array = res.getAsJSONArray();
                            }

                            try
                            {
                                db.beginTransaction();
                                // The last flag is true for non-ticket items that were POSTed.
                                // Example: with PUT allowed, a new item gives true and an existing
                                // one false; without PUT support every non-ticket item gives true.
                                absHandler.handleUploadResponse(array, db, this, (!VersionControl.canPut(mContext) || isNew) && !(absHandler instanceof TS_TicketUploadHandler));
                                db.setTransactionSuccessful();
                            }
                            finally
                            {
                                db.endTransaction();
                            }
                        } else {
                            // A failed item only clears ok; the loop moves on to the next item.
                            ok = false;
                            String identString = response.getString("Ident");
                            String clientRef = null;
                            if (response.has("ClientReference")) {
                                clientRef = response.getString("ClientReference");
                            }
                        }
                    }
                }

                // update delete items
                responseArr = absHandler.getUpdateItems(db, true);

                if(responseArr != null)
                {
                    for(int i = 0; i < responseArr.length(); i++)
                    {
                        JSONObject response = responseArr.getJSONObject(i);

                        // Same rule as in the multi upload: only items with a server Ident are
                        // deleted remotely, and local handling waits for a successful reply.
                        if (!response.isNull("Ident"))
                        {
                            if (mJsonHandler.sendDeleteRequest(serviceURL + absHandler.getServiceUrl() + "/" + response.getString("Ident")).isSuccess()) {
                                absHandler.handleDeleteResponse(response, db, this);
                            }
                        }
                    }
                }

                if (absHandler instanceof EZ_UploadHandler && !(absHandler instanceof TS_TicketUploadHandler)) {
                    EZ_UploadHandler ezHandler = (EZ_UploadHandler) absHandler;

                    // Same counter key and paging as the deletion pull in handleMultiUpload: empty
                    // or failed pages end the loop, and the state is saved after each page.
                    SyncRequest deletedInfo = dbh.getSyncState(ezHandler.getTableName()+"_deletes");

                    boolean hasDeleted = false;

                    do {
                        hasDeleted = false;
                        String deletedUrl2 = Uri.decode(new Uri.Builder().path(serviceURL).appendEncodedPath(ezHandler.getServiceUrl()).appendEncodedPath("deleted")
                                .appendQueryParameter("lstChgCnt", "0x" + Long.toHexString(deletedInfo.LastChangeCount))
                                .appendQueryParameter("cols", "Ident;LstChg;LstChgCnt")
                                .appendQueryParameter("$top", "500").toString());
                        JsonRESTHandler.RESTResponse deletedResp = this.mJsonHandler.getJson(deletedUrl2);

                        if (deletedResp.isSuccess()) {
                            JSONArray respJson = deletedResp.getAsJSONArray();

                            if (respJson.length() > 0) {
                                int count = respJson.length();

                                for (int i1 = 0; i1 < count; i1++) {
                                    JSONObject json = respJson.getJSONObject(i1);

                                    hasDeleted = true;

                                    absHandler.handleDeleteSync(json, db, deletedInfo);
                                }
                            }
                        }

                        dbh.updateSyncState(deletedInfo);
                    }
                    while(hasDeleted);
                }

                // responseArr now holds the delete list, not the add list, so here the passes stop
                // once the handler returns null for deletes.
                if(responseArr == null)
                    break;
            }
            while(loadCount++ < 5);
        }
        catch(ClientProtocolException e)
        {
            e.printStackTrace();
            LogError(e);
            ok = false;
        }
        catch(IOException e)
        {
            e.printStackTrace();
            LogError(e);
            ok = false;
        } catch (JSONException e) {
            e.printStackTrace();
            LogError(e);
            ok  = false;
        } catch(Exception e)
        {
            e.printStackTrace();
            LogError(e);
            ok =  false;
        }

        return ok;
    }

    /**
     * Reads the first object from the user-info endpoint and takes its ElementIdent. A non-success
     * reply, an empty array or a non-string value gives null, and with null no element filter is
     * added to sync URLs.
     */
    private String getElementIdent()
    {
        String elementIdent = null;

        try {
            JsonRESTHandler.RESTResponse json = this.mJsonHandler.getJson(CustomSettings.getServiceURL(this.mContext) + "benutzerinfo/");

            if (json.isSuccess()) {
                JSONArray data = json.getAsJSONArray();

                JSONObject obj = data.getJSONObject(0);
                elementIdent = (String)obj.get("ElementIdent");
            }
        } catch (Exception e) {
            // Fehler werden ignoriert, es wird null zurückgegeben
        }

        return elementIdent;
    }

    /**
     * Builds the element filter appended to sync URLs. Endpoints whose URL contains one of the
     * listed entity names get no filter; otherwise a filter is added only when an element is known
     * and sync by element is switched on.
     */
    public static String getODataFilterSyncByElement(Context context, String elementIdent, String entityAction)
    {
        String extendedODataFilter = "";
        String[] filterEntities = { "rollen", "arbeitszeitkalender", "elemente" };

        // contains is a substring test, so any service URL that includes one of these words
        // anywhere is exempt, not only one equal to it.
        for (String filterEntity : filterEntities) {
            if (entityAction.contains(filterEntity)) {
                return "";
            }
        }

        if (elementIdent != null && CustomSettings.getSyncByElement(context)) {
            // %20 is an encoded space; for an element E1 this appends
            // &$filter=ElementIdent%20elementonelementpath%20'E1'.
            extendedODataFilter = "&$filter=ElementIdent%20elementonelementpath%20'" + elementIdent + "'";
        }

        return extendedODataFilter;
    }

    /**
     * Sends the full stack trace to GoogleLog, prefixed with the current time and the stored
     * username. Any failure while logging is swallowed, so logging never changes the caller's
     * result.
     */
    private void LogError(Exception e)
    {
        try {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            GoogleLog.error(mContext,"[" + SQLiteAdapterBase.getDateTimeFormatterDE().format(new Date()) + "]: [" + CustomSettings.getUsername(mContext) + "]: " + sw.toString());
            sw.close();
        } catch (Exception e1) {

        }
    }

    /**
     * Runs the download sync: the version lookup, update pages per table, then delete pages per
     * table, and in the finally block account data, person rights and settings. Planning runs last
     * and only when everything before it succeeded. A failure in one table sets the result to
     * false but lets the other tables continue, unless the exception is not one of the three
     * caught types.
     */
    public boolean performSynchronization()
    {
        boolean ok = true;
        final String serviceURL = CustomSettings.getServiceURL(this.mContext);

        List<SyncRequest> updateSyncInformations = new ArrayList<SyncRequest>();
        SQLiteAdapterBase dbh = SQLiteAdapterBase.getInstance(this.mContext);
        SQLiteDatabase db = null;

        Map<String, ISyncHandler> syncHandlers = new HashMap<String, ISyncHandler> ();
        String elementIdent = null;

        // The element ident is fetched once and used in every URL below; it stays null when sync
        // by element is off or the lookup fails.
        if (CustomSettings.getSyncByElement(mContext)) {
            elementIdent = this.getElementIdent();
        }

        // Runs before everything else so that the version checks against
        // CustomSettings.getWebserviceVersion later in this method read the version just stored.
        updateWebserviceVersion(dbh);

        try
        {
            // List order is processing order, so these tables are pulled in exactly this sequence,
            // with the version-dependent ones appended after PL_AZKalender.
            updateSyncInformations.add(dbh.getSyncState("ST_Elemente"));
            updateSyncInformations.add(dbh.getSyncState("ST_ElementeKalender"));
            updateSyncInformations.add(dbh.getSyncState("ST_Rollen"));
            updateSyncInformations.add(dbh.getSyncState("ST_Personal"));
            updateSyncInformations.add(dbh.getSyncState("ST_Teams"));
            updateSyncInformations.add(dbh.getSyncState("ST_Baubereiche"));
            updateSyncInformations.add(dbh.getSyncState("ST_Bauteile"));
            updateSyncInformations.add(dbh.getSyncState("ST_Taetigkeiten"));
            updateSyncInformations.add(dbh.getSyncState("ST_Lohnarten"));
            updateSyncInformations.add(dbh.getSyncState("ST_Geraete"));
            updateSyncInformations.add(dbh.getSyncState("ST_Baustellen"));
            updateSyncInformations.add(dbh.getSyncState("PL_AZKalender"));

            if (VersionControl.hasBaustellentypen(this.mContext)) {
                updateSyncInformations.add(dbh.getSyncState("ST_BaustellenTypen"));
                syncHandlers.put("ST_BaustellenTypen", new ST_BaustellenTypenSyncHandler());
            }

            syncHandlers.put("ST_Elemente", new ST_ElementeSyncHandler());
            syncHandlers.put("ST_ElementeKalender", new ST_ElementeKalenderSyncHandler());
            syncHandlers.put("ST_Rollen", new ST_RollenSyncHandler());
            syncHandlers.put("ST_Personal", new ST_PersonalSyncHandler());
            syncHandlers.put("ST_Teams", new ST_TeamsSyncHandler());
            syncHandlers.put("ST_Baubereiche", new ST_BaubereichSyncHandler());
            syncHandlers.put("ST_Bauteile", new ST_BauteilSyncHandler());
            syncHandlers.put("ST_Taetigkeiten", new ST_TaetigkeitenSyncHandler());
            syncHandlers.put("ST_Lohnarten", new ST_LohnartenSyncHandler());
            syncHandlers.put("ST_Geraete", new ST_GerateSyncHandler());
            syncHandlers.put("ST_Baustellen", new ST_BaustellenSyncHandler());
            syncHandlers.put("PL_AZKalender", new ST_ArbeitszeitkalenderSyncHandler());


            // Zeitkonto-Sync, gesteuert über LstChgCnt
            if (VersionControl.zeitkontoViaLstChgCnt(mContext)) {
                updateSyncInformations.add(dbh.getSyncState("AC_Arbeitszeitkonto"));
                syncHandlers.put("AC_Arbeitszeitkonto", new AC_ArbeitszeitkontoSyncHandler(mContext));
            }

            // Arbeitszeitkonto-V4 Sync - Entity: Account
            if (VersionControl.zeitkontoV4(mContext)) {
                updateSyncInformations.add(dbh.getSyncState("ST_Accounts"));
                syncHandlers.put("ST_Accounts", new ST_AccountsSyncHandler());
            }

            if (VersionControl.currentAccountBalanceV4(mContext)) {
                updateSyncInformations.add(dbh.getSyncState("WC_CurrentAccountBalances"));
                syncHandlers.put("WC_CurrentAccountBalances", new WC_CurrentAccountSyncHandler());
            }

            // One writable handle serves every table, each page getting its own transaction.
            db = dbh.getWritableDatabase();

            for(SyncRequest request : updateSyncInformations)
            {
                // Every SyncName added to the list has a handler in the map: each add goes with
                // its put, the version-dependent ones inside the same version check.
                ISyncHandler handler = syncHandlers.get(request.SyncName);

                // Starts true so the first page is always requested; a page keeps the loop going
                // only if at least one item reports loaded data.
                boolean loadedData = true;

                do {
                    try {
                        // For a stored counter of 4096 the URL ends in ?lstChgCnt=0x1000 followed
                        // by any element filter.
                        String url = new StringBuilder().append(serviceURL).append(handler.getServiceUrl()).append("?lstChgCnt=0x")
                                .append(Long.toHexString(request.LastChangeCount)).append(getODataFilterSyncByElement(this.mContext, elementIdent, handler.getServiceUrl())).toString();
                        JsonRESTHandler.RESTResponse response = this.mJsonHandler.getJson(url);

                        if (response.isSuccess())
                        {
                            JSONArray responseJson = response.getAsJSONArray();

                            // An empty or missing array means the table is up to date, and the
                            // page loop ends.
                            if (responseJson != null && responseJson.length() > 0)
                            {
                                db.beginTransaction();
                                try
                                {
                                    int count = responseJson.length();

                                    loadedData = false;
                                    for(int i = 0; i < count && !blocked; i++)
                                    {
                                        JSONObject json = responseJson.getJSONObject(i);

                                        // The OR keeps loadedData true once any item returned
                                        // true, so from that item on the sync state is written
                                        // after every item of the page.
                                        loadedData |= handler.handleUpdate(json, request, db, this);

                                        if(loadedData)
                                            dbh.updateSyncState(request);
                                    }

                                    // Reached even when blocked cut the page short, so the items
                                    // already handled are committed.
                                    db.setTransactionSuccessful();
                                }
                                finally
                                {
                                    db.endTransaction();
                                }
                            }
                            else
                                loadedData = false;
                        }
                        else
                            loadedData = false;
                    } catch (ClientProtocolException e) {
                        // Network and JSON errors end only this table's page loop; the result
                        // becomes false and the next table is still processed.
                        e.printStackTrace();
                        LogError(e);
                        ok = false;
                        break;
                    } catch (IOException e) {
                        e.printStackTrace();
                        LogError(e);
                        ok = false;
                        break;
                    } catch (JSONException e) {
                        e.printStackTrace();
                        LogError(e);
                        ok = false;
                        break;
                    }


                    // Another page is requested while the last one loaded data and no block was
                    // raised.
                    if (!loadedData)
                        break;
                }while(!this.blocked);
            }

            // Process all deleted items

            updateSyncInformations.clear();
            // Delete pass. The version-dependent update tables, ST_Teams among them, have no
            // deletion entry in this list.
            updateSyncInformations.add(dbh.getSyncState("ST_Rollen_deletes"));
            updateSyncInformations.add(dbh.getSyncState("ST_Elemente_deletes"));
            updateSyncInformations.add(dbh.getSyncState("ST_ElementeKalender_deletes"));
            updateSyncInformations.add(dbh.getSyncState("ST_Personal_deletes"));
            updateSyncInformations.add(dbh.getSyncState("ST_Baubereiche_deletes"));
            updateSyncInformations.add(dbh.getSyncState("ST_Bauteile_deletes"));
            updateSyncInformations.add(dbh.getSyncState("ST_Taetigkeiten_deletes"));
            updateSyncInformations.add(dbh.getSyncState("ST_Lohnarten_deletes"));
            updateSyncInformations.add(dbh.getSyncState("ST_Geraete_deletes"));
            updateSyncInformations.add(dbh.getSyncState("ST_Baustellen_deletes"));
            updateSyncInformations.add(dbh.getSyncState("PL_AZKalender_deletes"));

            syncHandlers.clear();
            syncHandlers.put("ST_Rollen_deletes", new ST_RollenSyncHandler());
            syncHandlers.put("ST_Elemente_deletes", new ST_ElementeSyncHandler());
            syncHandlers.put("ST_ElementeKalender_deletes", new ST_ElementeKalenderSyncHandler());
            syncHandlers.put("ST_Personal_deletes", new ST_PersonalSyncHandler());
            syncHandlers.put("ST_Baubereiche_deletes", new ST_BaubereichSyncHandler());
            syncHandlers.put("ST_Bauteile_deletes", new ST_BauteilSyncHandler());
            syncHandlers.put("ST_Taetigkeiten_deletes", new ST_TaetigkeitenSyncHandler());
            syncHandlers.put("ST_Lohnarten_deletes", new ST_LohnartenSyncHandler());
            syncHandlers.put("ST_Geraete_deletes", new ST_GerateSyncHandler());
            // Added after PL_AZKalender_deletes, so BaustellenTypen deletions run last; the
            // position of the put in the map has no effect on order.
            if (VersionControl.hasBaustellentypen(this.mContext)) {
                updateSyncInformations.add(dbh.getSyncState("ST_BaustellenTypen_deletes"));
                syncHandlers.put("ST_BaustellenTypen_deletes", new ST_BaustellenTypenSyncHandler());
            }
            syncHandlers.put("ST_Baustellen_deletes", new ST_BaustellenSyncHandler());
            syncHandlers.put("PL_AZKalender_deletes", new ST_ArbeitszeitkalenderSyncHandler());

            for(SyncRequest request : updateSyncInformations)
            {
                ISyncHandler handler = syncHandlers.get(request.SyncName);
                boolean loadedData = true;
                do {
                    try {
                        // Pages hold up to 1000 deletions, or 300 for ST_Baustellen, chosen by the
                        // request's table type rather than its SyncName.
                        String filterTop = "&$top=1000";
                        if (request.getTableType().equals("ST_Baustellen"))
                            filterTop = "&$top=300";

                        String url = new StringBuilder().append(serviceURL).append(handler.getServiceUrl()).append("/deleted?lstChgCnt=0x").append(Long.toHexString(request.LastChangeCount)).append(filterTop).append("&cols=Ident;LstChg;LstChgCnt")
                                .append(getODataFilterSyncByElement(this.mContext, elementIdent, handler.getServiceUrl())).toString();
                        JSONArray responseJson = this.mJsonHandler.getJson(url).getAsJSONArray();

                        if (responseJson != null && responseJson.length() > 0)
                        {
                            db.beginTransaction();
                            try
                            {
                                int count = responseJson.length();

                                loadedData = false;
                                for(int i = 0; i < count && !blocked; i++)
                                {
                                    JSONObject json = responseJson.getJSONObject(i);

                                    // Null array entries are skipped, so they neither call the
                                    // handler nor advance the state.
                                    if (json != null && json != JSONObject.NULL) {
                                        loadedData |= handler.handleDelete(json, request, db, this);

                                        if(loadedData)
                                            dbh.updateSyncState(request);
                                    }
                                }

                                db.setTransactionSuccessful();
                            }
                            finally
                            {
                                db.endTransaction();
                            }
                        }
                        else
                            loadedData = false;
                    } catch (ClientProtocolException e) {
                        e.printStackTrace();
                        LogError(e);
                        ok = false;
                        break;
                    } catch (IOException e) {
                        e.printStackTrace();
                        LogError(e);
                        ok = false;
                        break;
                    } catch (JSONException e) {
                        e.printStackTrace();
                        LogError(e);
                        ok = false;
                        break;
                    } catch(Exception e)
                    {
                        e.printStackTrace();
                        throw e;
                    }

                    if (!loadedData)
                        break;
                }while(!this.blocked);
            }
        }
        catch(Exception ex)
        {
            // Reached for failures outside the per-table catches, such as a null handler or the
            // rethrow above.
            ok = false;
            LogError(ex);
        }
        finally
        {
            // Runs even after an exception, so account data, rights and settings are refreshed
            // whatever happened to the table sync.
            if (VersionControl.syncZeitkonto(mContext) && !VersionControl.zeitkontoViaLstChgCnt(mContext)) {
                // Synchronisiere Arbeitszeitkonto
                Date lastSync = CustomSettings.getLastAZKSync(mContext);
                String lastSyncString = SQLiteAdapterBase.getDateFormatter().format(lastSync);

                // When the stored last account sync formats to this value, every person's
                // ErfassungsmodusSync flag is cleared, so UpdatePersonalErfassungsmodi below
                // fetches every person again.
                if (lastSyncString.equals("1970-01-01")) {
                    resetPersonalSyncStatus(dbh);
                }
                // On success this stores the current date through setLastAZKSync, the value read
                // at the top of this block on the next run.
                syncArbeitszeitkalender(dbh);
            }

            if (VersionControl.zeitkontoV4(mContext)) {
                // The boolean returned by syncAccounts is not used, so a failed account refresh
                // does not change ok.
                syncAccounts(dbh);
            }

            if (VersionControl.isCorrectVersion(CustomSettings.getWebserviceVersion(mContext), new int[]{3,0,7})) {
                // Net effect: a false result from UpdatePersonalErfassungsmodi makes ok false, and
                // a true result leaves ok unchanged.
                if (UpdatePersonalErfassungsmodi(dbh)) {
                    if (ok) {
                        ok = true;
                    } else {
                        ok = false;
                    }
                } else {
                    ok = false;
                }
            }

            // From this version on a failed settings update also marks the result as failed
            if (VersionControl.isCorrectVersion(CustomSettings.getWebserviceVersion(mContext), new int[]{3,5,0})) {
                // UpdateSettings sits left of &&, so it runs even when ok is already false.
                ok = UpdateSettings() && ok;
            }
        }

        // Here ok is on the left, so planning is synced only when everything above succeeded.
        ok = ok && syncPlanung(dbh);

        this.cancelBlock();

        return ok;
    }

    /**
     * Copies an item's change stamp into the request. Example: LstChgCnt "0x1A" loses its first
     * two characters and parses as hex 26. A LastChange that fails to parse keeps the previous
     * date, while a missing key throws JSONException.
     */
    private void updateLstChgCnt(JSONObject item, SyncRequest request) throws JSONException {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
            request.LastChangeDate =  sdf.parse(item.getString("LastChange"));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        request.LastChangeCount = Long.parseLong(item.getString("LstChgCnt").substring(2), 16);
    }

    /**
     * Pulls deleted plannings and removes each one with its linked rows. A failed fetch is treated
     * as no data, and the sync state is written back at the end in every case.
     */
    private void syncNewDeletedPlanning(SQLiteAdapterBase db) {
        SyncRequest request = db.getSyncState("PL_Planning_deleted");
        List<JSONObject> data;
        try {
            data = getNewDeletedPlanningData(request);
        } catch (IOException |JSONException e) {
            e.printStackTrace();
            data = new ArrayList<>();
        }
        SQLiteDatabase writeableDB = db.getWritableDatabase();
        writeableDB.beginTransaction();
        try {
            try {
                for (int i = 0; i < data.size(); i++) {
                    JSONObject item = data.get(i);
                    // The planning row and its six link tables are deleted by the same Ident,
                    // keeping the link tables free of rows pointing at a removed planning.
                    writeableDB.delete("PL_Plannings ", "Ident = ?", new String[]{item.getString("Ident")});
                    writeableDB.delete("PL_PlanningPersons ", "PlanningIdent = ?", new String[]{item.getString("Ident")});
                    writeableDB.delete("PL_PlanningEquipment ", "PlanningIdent = ?", new String[]{item.getString("Ident")});
                    writeableDB.delete("PL_PlanningTeams ", "PlanningIdent = ?", new String[]{item.getString("Ident")});
                    writeableDB.delete("PL_PlanningExcludedPersons ", "PlanningIdent = ?", new String[]{item.getString("Ident")});
                    writeableDB.delete("PL_PlanningExcludedEquipment ", "PlanningIdent = ?", new String[]{item.getString("Ident")});
                    writeableDB.delete("PL_PlanningConflicts ", "PlanningIdent = ?", new String[]{item.getString("Ident")});
                    updateLstChgCnt(item, request);
                }
                writeableDB.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
                request = db.getSyncState("PL_Planning_deleted");
            }
        }finally {
            writeableDB.endTransaction();
        }
        db.updateSyncState(request);
    }

    /**
     * Pulls new and changed plannings from today on and writes them, with their link tables, in
     * one transaction.
     */
    private void syncNewPlanning(SQLiteAdapterBase db) {
        SyncRequest request = db.getSyncState("PL_Planning");
        List<JSONObject> data;
        try {
            data = getNewPlanningData(request);
        } catch (IOException |JSONException e) {
            e.printStackTrace();
            data = new ArrayList<>();
        }
        // With no data the method returns before the sync state is written back.
        if (data.size() == 0) {
            return;
        }
        SQLiteDatabase writeableDB = db.getWritableDatabase();

        writeableDB.beginTransaction();
        try {
            // Each manager is given a join table, its key column, the referenced column and the
            // JSON array field that lists the references, and processes all fetched plannings in
            // one call.
            new ManyToManyManager(writeableDB).withTable("PL_PlanningPersons")
                    .withKeyField("PlanningIdent")
                    .withReferenceField("PlannedPersonIdent")
                    .withEntitiesByReferenceField(data, "PersonIdents")
                    .process();
            new ManyToManyManager(writeableDB).withTable("PL_PlanningEquipment")
                    .withKeyField("PlanningIdent")
                    .withReferenceField("PlannedEquipmentIdent")
                    .withEntitiesByReferenceField(data, "EquipmentIdents")
                    .process();
            new ManyToManyManager(writeableDB).withTable("PL_PlanningTeams")
                    .withKeyField("PlanningIdent")
                    .withReferenceField("PlannedTeamIdent")
                    .withEntitiesByReferenceField(data, "TeamIdents")
                    .process();
            new ManyToManyManager(writeableDB).withTable("PL_PlanningExcludedPersons")
                    .withKeyField("PlanningIdent")
                    .withReferenceField("ExcludedPerson")
                    .withEntitiesByReferenceField(data, "TeamExcludedPersonIdents")
                    .process();
            new ManyToManyManager(writeableDB).withTable("PL_PlanningExcludedEquipment")
                    .withKeyField("PlanningIdent")
                    .withReferenceField("ExcludedEquipment")
                    .withEntitiesByReferenceField(data, "TeamExcludedEquipmentIdents")
                    .process();
            new ManyToManyManager(writeableDB).withTable("PL_PlanningConflicts")
                    .withKeyField("PlanningIdent")
                    .withReferenceField("SuperiorPlanning")
                    .withEntitiesByReferenceField(data, "ConflictedPlannings")
                    .process();

            // Upsert per planning: update by Ident, insert only when no row matched.
            for (int i = 0; i < data.size(); i++) {

                JSONObject item = data.get(i);

                ContentValues values = new ContentValues();
                values.put("Ident", item.getString("Ident"));
                AddParam(item, "ProjectIdent", "ProjectIdent", values);
                AddParam(item, "EquipmentIdent", "EquipmentIdent", values);
                AddParam(item, "DateStart", "DateFrom", values);
                AddParam(item, "DateEnd", "DateTo", values);
                AddParam(item, "TimeType", "TimeType", values);
                AddParam(item, "TimeStart", "TimeStart", values);
                AddParam(item, "TimeEnd", "TimeEnd", values);
                AddParam(item, "Minutes", "Minutes", values);
                AddParam(item, "Note", "Note", values);
                // update returns the number of rows affected, so true here means no row existed
                // and an insert is needed.
                boolean changed = writeableDB.update("PL_Plannings", values, "Ident = ?", new String[]{item.getString("Ident")}) == 0;
                if (changed) {
                    writeableDB.insert("PL_Plannings", "", values);
                }
                // The counter is advanced after each item, so the saved state ends at the stamp of
                // the last item written.
                updateLstChgCnt(item, request);
            }
            writeableDB.setTransactionSuccessful();
        } catch (Exception e) {
            // Any failure rolls the transaction back and reloads the stored state, so the next run
            // asks for the same changes again.
            e.printStackTrace();
            request = db.getSyncState("PL_Planning");
        } finally {
            writeableDB.endTransaction();
        }
        db.updateSyncState(request);
    }

    /**
     * Copies one JSON field into a column that may have another name, for example DateStart into
     * DateFrom; a missing or JSON-null field writes SQL NULL rather than leaving the column out.
     */
    private void AddParam(JSONObject item, String key, String value, ContentValues values) throws JSONException {
        if (!item.has(key) || item.isNull(key)) {
            values.putNull(value);
        } else {
            values.put(value, item.getString(key));
        }
    }

    /**
     * Returns the objects of one GET; a non-success reply or an empty array gives an empty list,
     * while network and JSON errors reach the caller.
     */
    private List<JSONObject> getPlanningData(String link) throws IOException, JSONException {
        JsonRESTHandler.RESTResponse response = mJsonHandler.getJson(link);
        List<JSONObject> rows = new ArrayList<>();


        if (response.isSuccess()) {
            JSONArray allRows = response.getAsJSONArray();
            if (allRows != null && allRows.length() > 0) {
                int rowCount = allRows.length();
                for (int i = 0; i < rowCount; i++) {
                    rows.add(allRows.getJSONObject(i));
                }
            }
        }
        return rows;
    }

    private List<JSONObject> getNewPlanningData(SyncRequest request) throws IOException, JSONException {
        // Only plannings from today's date on are requested, through getFromString.
        String link = CustomSettings.getServiceURL(this.mContext) + "v2/plannings/?LstChgCnt=0x" + Long.toHexString(request.LastChangeCount) + getFromString();
        return getPlanningData(link);
    }

    private List<JSONObject> getNewDeletedPlanningData(SyncRequest request) throws IOException, JSONException {
        String link = CustomSettings.getServiceURL(this.mContext) + "v2/plannings/deleted?LStChgCnt=0x" + Long.toHexString(request.LastChangeCount) + getFromString();
        return getPlanningData(link);
    }

    /**
     * Appends today's date as dateFrom, formatted with the store's date formatter.
     */
    private String getFromString() {
        Calendar calendar = Calendar.getInstance();
        return "&dateFrom=" + SQLiteAdapterBase.getDateFormatter().format(calendar.getTime());
    }

    /**
     * When the service version check passes, pulls personnel planning for a window from today to
     * 60 days ahead: update pages, then one page of deletions, then a last-sync timestamp. New
     * plannings are pulled afterwards whatever that result was. The returned value reflects only
     * the personnel planning part.
     */
    public boolean syncPlanung(SQLiteAdapterBase db)
    {
        boolean ok = true;

        if(VersionControl.isCorrectVersion(CustomSettings.getWebserviceVersion(this.mContext), new int[] { 3,0,9 }))
        {
            ISyncHandler handler = new PL_PersonalplanungSyncHandler();

            SyncRequest request = db.getSyncState("PL_Personalplanung");
            SyncRequest deletedRequest = db.getSyncState("PL_Personalplanung_delete");
            // Holds only the time of the last planning sync, stamped with the current date at the
            // end of a run that did not throw.
            SyncRequest lastSyncState = db.getSyncState("PL_Personalplanung_LastSyncState");
            SyncRequest lastSyncStateDelete = db.getSyncState("PL_Personalplanung_LastSyncState_delete");
            Log.i("URL", handler.getServiceUrl());
            final String serviceURL = CustomSettings.getServiceURL(this.mContext);
            boolean loadedData = true;
            try
            {
                SQLiteDatabase writableDB = db.getWritableDatabase();

                // Both window dates use the DE formatter; adding 60 days to the calendar gives the
                // bis date.
                Calendar calendar = Calendar.getInstance();
                String vonDate =  SQLiteAdapterBase.getDateFormatterDE().format(calendar.getTime());

                calendar.add(Calendar.DATE, 60);
                String bisDate = SQLiteAdapterBase.getDateFormatterDE().format(calendar.getTime());

                // With small sync on, pages of up to 500 are fetched until one loads nothing or a
                // block is raised; otherwise only one page is fetched in this run.
                if(CustomSettings.getSmallSync(this.mContext))
                {
                    do
                    {
                        String lstChgCnt = Long.toHexString(request.LastChangeCount);
                        String url =  serviceURL + handler.getServiceUrl() + "?$top=500&lstChgCnt=0x" + lstChgCnt + "&von=" + vonDate + "&bis=" + bisDate + "&withAbsences=true";
                        JsonRESTHandler.RESTResponse response = this.mJsonHandler.getJson(url);

                        if(response.isSuccess())
                        {
                            JSONArray responseJson = response.getAsJSONArray();

                            if(responseJson != null && responseJson.length() > 0)
                            {
                                writableDB.beginTransaction();
                                try
                                {
                                    int count = responseJson.length();

                                    loadedData = false;

                                    // As in the table sync, loadedData stays true once any item
                                    // returns true, and the state is saved after every item from
                                    // then on.
                                    for(int i = 0; i < count && !blocked; i++)
                                    {
                                        JSONObject json = responseJson.getJSONObject(i);
                                        loadedData |= handler.handleUpdate(json, request, writableDB, this);
                                        if(loadedData)
                                            db.updateSyncState(request);
                                    }

                                    writableDB.setTransactionSuccessful();
                                }
                                finally
                                {
                                    writableDB.endTransaction();
                                }
                            }
                            else
                                loadedData=false;
                        }
                        else
                            loadedData=false;
                    }while(loadedData && !blocked);
                }
                else
                {
                    // Single-page path: changes beyond the first 500 wait for the next run.
                    String lstChgCnt = Long.toHexString(request.LastChangeCount);
                    String url =  serviceURL + handler.getServiceUrl() + "?$top=" + 500 + "&lstChgCnt=0x" + lstChgCnt + "&von=" + vonDate + "&bis=" + bisDate + "&withAbsences=true";
                    JsonRESTHandler.RESTResponse response = this.mJsonHandler.getJson(url);

                    if(response.isSuccess())
                    {
                        JSONArray responseJson = response.getAsJSONArray();

                        if(responseJson != null && responseJson.length() > 0)
                        {
                            writableDB.beginTransaction();
                            try
                            {
                                int count = responseJson.length();

                                loadedData = false;

                                for(int i = 0; i < count && !blocked; i++)
                                {
                                    JSONObject json = responseJson.getJSONObject(i);
                                    loadedData |= handler.handleUpdate(json, request, writableDB, this);
                                    if(loadedData)
                                        db.updateSyncState(request);
                                }

                                writableDB.setTransactionSuccessful();
                            }
                            finally
                            {
                                writableDB.endTransaction();
                            }
                        }
                    }
                }
                {
                    // Deletions are fetched once, up to 1000, over the same date window, with
                    // their own counter.
                    String lstChgCnt = Long.toHexString(deletedRequest.LastChangeCount);
                    String url =  serviceURL + handler.getServiceUrl() + "/deleted?$top=1000&lstChgCnt=0x" + lstChgCnt + "&von=" + vonDate + "&bis=" + bisDate + "&cols=Ident;LstChg;LstChgCnt&withAbsences=true";
                    JsonRESTHandler.RESTResponse response = this.mJsonHandler.getJson(url);

                    if (response.isSuccess())
                    {
                        JSONArray responseJson = response.getAsJSONArray();

                        if (responseJson != null && responseJson.length() > 0)
                        {
                            writableDB.beginTransaction();
                            try
                            {
                                int count = responseJson.length();

                                loadedData = false;
                                for(int i = 0; i < count && !blocked; i++)
                                {
                                    JSONObject json = responseJson.getJSONObject(i);

                                    if (json != null && json != JSONObject.NULL) {
                                        loadedData |= handler.handleDelete(json, deletedRequest, writableDB, this);

                                        if(loadedData)
                                            db.updateSyncState(deletedRequest);
                                    }
                                }

                                writableDB.setTransactionSuccessful();
                            }
                            finally
                            {
                                writableDB.endTransaction();
                            }
                        }
                        else
                            loadedData = false;
                    }
                    else
                        loadedData = false;
                }
                // update last sync
                lastSyncState.LastChangeDate = new Date();
                // Reached only when no exception was thrown; a failed reply does not prevent this
                // stamp.
                db.updateSyncState(lastSyncState);
                ok = true;
            }
            catch (ClientProtocolException e) {
                // Each of these catches logs and returns false, skipping the last-sync stamp.
                e.printStackTrace();
                LogError(e);
                ok = false;
            } catch (IOException e) {
                e.printStackTrace();
                LogError(e);
                ok = false;
            } catch (JSONException e) {
                e.printStackTrace();
                LogError(e);
                ok = false;
            }
        }
        // Runs even when the version check or the planning sync above failed, and its outcome does
        // not change ok.
        if (VersionControl.hasNewPlannings(mContext)) {
            syncNewPlanning(db);
            syncNewDeletedPlanning(db);
        }
        this.cancelBlock();

        return ok;
    }

    /**
     * Refreshes rights for every person whose ErfassungsmodusSync is 0. Each person is tried even
     * after a failure, and the method returns false if any one of them failed.
     */
    private boolean UpdatePersonalErfassungsmodi(SQLiteAdapterBase dbh)
    {
        boolean ok = true;
        SQLiteDatabase db = dbh.getReadableDatabase();
        String query = "SELECT Ident FROM ST_Personal WHERE ErfassungsmodusSync = 0";

        Cursor cursor = db.rawQuery(query, null);

        while(cursor.moveToNext())
        {
            boolean result = UpdateSinglePersonErfassungsmodus(db, cursor.getString(cursor.getColumnIndex("Ident")));

            // ok keeps the first failure; later successes do not reset it.
            if(ok)
                ok = result;
        }

        cursor.close();

        return ok;
    }

    /**
     * Copies user-level settings from the first user-info object into CustomSettings. ShowId and
     * TerminalPassword are written only when present. The method returns false only when an
     * exception is caught.
     */
    private boolean UpdateSettings() {
        boolean ok = false;

        try {
            String url = CustomSettings.getServiceURL(mContext) + "benutzerinfo/";

            JsonRESTHandler.RESTResponse res = this.mJsonHandler.getJson(url);

            if(res.isSuccess())
            {
                JSONArray data = res.getAsJSONArray();
                JSONObject info = data.getJSONObject(0);
                boolean isHoliday = false;
                // Only the exact value H sets hours mode; any other value sets it to false.
                isHoliday = info.getString("HolidayFormat").equals("H");
                CustomSettings.setHolidayInHours(mContext, isHoliday);
                double hours = info.getDouble("FesteStundenzahl");
                // The double is narrowed to float for storage.
                CustomSettings.setDefaultHoursOfWork(mContext, (float)hours);

                if (info.has("ShowId")) {
                    boolean showId = info.getBoolean("ShowId");
                    CustomSettings.setShowId(mContext, showId);
                }

                if (info.has("TerminalPassword")) {
                    String adminPassword = info.getString("TerminalPassword");
                    CustomSettings.setAdminPassword(mContext, adminPassword);
                }
            }

            // Also reached when the reply was not a success, so such a reply still returns true
            // with nothing changed.
            ok = true;
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            LogError(e);
        } catch (IOException e) {
            e.printStackTrace();
            LogError(e);
        } catch (JSONException e) {
            e.printStackTrace();
            LogError(e);
        } catch (NullPointerException e) {
            e.printStackTrace();
            LogError(e);
        }

        return ok;
    }

    /**
     * Fetches one person's user info and stores capture mode, begin-end flag, Zeitkonto access and
     * terminal rights, then marks the person as synced. A 404 stores the defaults instead. An
     * exception leaves the row untouched, so the person is tried again next time.
     */
    private boolean UpdateSinglePersonErfassungsmodus(SQLiteDatabase writeableDB, String personIdent)
    {
        boolean ok = false;

        try
        {
            String url = CustomSettings.getServiceURL(this.mContext) + "benutzerinfo/" + personIdent;

            JsonRESTHandler.RESTResponse response = this.mJsonHandler.getJson(url);

            String erfassungsModus = "STANDARD";
            Boolean nurBeginnEnde = false;
            Boolean zeitkonto = false;
            String adminRechte = "";

            // For 404 the defaults set above are written, and the person is still marked as
            // synced.
            if(response.getStatusCode() == 404)
            {
                erfassungsModus = "STANDARD";
                nurBeginnEnde = false;
                zeitkonto = false;
            }
            else
            {
                // Any other status is parsed as a body; a body without Rechte or Mobil throws
                // JSONException and the method returns false.
                JSONArray data = response.getAsJSONArray();
                JSONObject info = data.getJSONObject(0);
                JSONObject rights = info.getJSONObject("Rechte");
                JSONObject mobileRights = rights.getJSONObject("Mobil");
                erfassungsModus = mobileRights.getString("Arbeitszeitvorgabe");
                nurBeginnEnde = mobileRights.getBoolean("NurBeginnEndeWechsel");
                if (!mobileRights.isNull("Menue")) {
                    String menues = mobileRights.getJSONArray("Menue").toString();
                    // Searches the serialized array for the quoted name, so ["Zeitkonto","X"]
                    // gives true while ["ZeitkontoAlt"] gives false.
                    zeitkonto = menues.contains("\"Zeitkonto\"");
                } else {
                    zeitkonto = false;
                }
                if (!rights.isNull("ListeTerminal")) {
                    JSONArray adminRechteJson = rights.getJSONArray("ListeTerminal");
                    adminRechte = adminRechteJson.toString();
                }
            }

            // Setting ErfassungsmodusSync to 1 keeps this person out of the selection in
            // UpdatePersonalErfassungsmodi until resetPersonalSyncStatus clears it.
            writeableDB.execSQL("UPDATE ST_Personal SET Erfassungsmodus = ?, NurBeginnEndeWechsel = ?, Zeitkonto = ?, ErfassungsmodusSync = 1, Rechte = ? WHERE Ident = ?", new String[]{ erfassungsModus, nurBeginnEnde ? "1" : "0", zeitkonto ? "1" : "0", adminRechte, personIdent });

            Log.v("BenutzerInfo","PersonIdent : "+personIdent);
            ok = true;
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            LogError(e);
        } catch (IOException e) {
            e.printStackTrace();
            LogError(e);
        } catch (JSONException e) {
            e.printStackTrace();
            LogError(e);
        }

        return ok;
    }

    /**
     * Replaces all stored account balances with the server's list. A 404 or an empty list returns
     * false and leaves the table as it is; only a non-empty list clears and refills it.
     */
    private boolean syncAccounts(SQLiteAdapterBase dbh) {
        SQLiteDatabase db = dbh.getWritableDatabase();

        boolean ok = false;

        try {
            String url = CustomSettings.getServiceURL(mContext) + "v2/collected/accounts/balances/";

            // The second argument is 10 * 60 * 1000, that is 600000 milliseconds.
            JsonRESTHandler.RESTResponse res = this.mJsonHandler.getJson(url, 10 * 60 * 1000);

            if(res.getStatusCode() == 404)
            {
                return false;
            }
            else
            {
                JSONArray json = res.getAsJSONArray();

                if (json != null && json.length() > 0) {
                    db.beginTransaction();
                    try {
                        // Clearing and refilling share one transaction, so a failed insert round
                        // restores the old balances.
                        db.delete("EZ_AccountBalances", null, null);

                        int accountCount = json.length();

                        for (int i = 0; i < accountCount; i++) {
                            JSONObject accountObj = json.getJSONObject(i);

                            ContentValues values = new ContentValues();

                            values.put("AccountIdent", accountObj.getString("AccountIdent"));
                            values.put("PersonIdent", accountObj.getString("PersonIdent"));
                            values.put("CurrentValue", accountObj.getDouble("CurrentValue"));
                            values.put("PreviousMonthValue", accountObj.getDouble("PreviousMonthValue"));
                            values.put("CurrentMonthValue", accountObj.getDouble("CurrentMonthValue"));

                            db.insert("EZ_AccountBalances", "", values);
                        }

                        db.setTransactionSuccessful();
                        // The last sync date is saved before endTransaction commits, so it is also
                        // set if the commit itself then fails.
                        CustomSettings.setLastAZKSync(mContext, new Date());
                    } finally {
                        db.endTransaction();
                    }

                    ok = true;
                }
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            LogError(e);
        } catch (IOException e) {
            e.printStackTrace();
            LogError(e);
        } catch (JSONException e) {
            e.printStackTrace();
            LogError(e);
        }

        return ok;
    }

    /**
     * Same full-replace pattern as syncAccounts for AC_Arbeitszeitkonto: a 404 or an empty list
     * leaves the table as it is, and a failure rolls the whole replacement back.
     */
    private boolean syncArbeitszeitkalender(SQLiteAdapterBase dbh) {
        SQLiteDatabase db = dbh.getWritableDatabase();

        boolean ok = false;

        try
        {
            String url = CustomSettings.getServiceURL(this.mContext) + "arbeitszeitkonto/";

            JsonRESTHandler.RESTResponse response = this.mJsonHandler.getJson(url, 10 * 60 * 1000);

            if(response.getStatusCode() == 404)
            {
                return false;
            }
            else
            {
                JSONArray json = response.getAsJSONArray();

                if(json != null && json.length() > 0)
                {
                    db.beginTransaction();
                    try
                    {
                        db.delete("AC_Arbeitszeitkonto", null, null);

                        int count = json.length();
                        for(int i = 0; i < count; i++)
                        {
                            JSONObject azkObj  = json.getJSONObject(i);

                            ContentValues values = new ContentValues();

                            values.put("PersonalIdent", azkObj.getString("PersonalIdent"));
                            values.put("UrlaubVorjahr", azkObj.getDouble("UrlaubVorjahr"));
                            // The JSON key UrlaubAktuell is stored in the column
                            // UrlaubAktuellesJahr; the other keys match their column names.
                            values.put("UrlaubAktuellesJahr", azkObj.getDouble("UrlaubAktuell"));
                            values.put("UrlaubGesamt", azkObj.getDouble("UrlaubGesamt"));
                            values.put("UrlaubEingeloest", azkObj.getDouble("UrlaubEingeloest"));
                            values.put("UrlaubRest", azkObj.getDouble("UrlaubRest"));
                            values.put("UrlaubPlanbar", azkObj.getDouble("UrlaubPlanbar"));
                            values.put("UrlaubZeitTyp", azkObj.getInt("UrlaubZeitTyp"));
                            values.put("UeberstundenAktuell", azkObj.getDouble("UeberstundenAktuell"));
                            values.put("UeberstundenVormonat", azkObj.getDouble("UeberstundenVormonat"));
                            values.put("UeberstundenGesamt", azkObj.getDouble("UeberstundenGesamt"));

                            db.insert("AC_Arbeitszeitkonto", "", values);
                        }

                        db.setTransactionSuccessful();
                        CustomSettings.setLastAZKSync(mContext, new Date());
                    }
                    finally
                    {
                        db.endTransaction();
                    }

                    ok = true;
                }
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            LogError(e);
        } catch (IOException e) {
            e.printStackTrace();
            LogError(e);
        } catch (JSONException e) {
            e.printStackTrace();
            LogError(e);
        }

        return ok;
    }

    /**
     * ContentValues stores false as 0, and the null where clause touches every ST_Personal row, so
     * all persons are picked up by UpdatePersonalErfassungsmodi.
     */
    private void resetPersonalSyncStatus(SQLiteAdapterBase dbh)
    {
        SQLiteDatabase db = dbh.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("ErfassungsmodusSync", false);

        db.update("ST_Personal", values, null, null);
    }

    /**
     * Stores the service's ApplicationVersion in CustomSettings for the version checks. Any status
     * other than 404 is parsed as a body. The returned value is not used by
     * performSynchronization.
     */
    private boolean updateWebserviceVersion(SQLiteAdapterBase dbh)
    {
        boolean ok = false;

        try
        {
            String url = CustomSettings.getServiceURL(this.mContext) + "applicationinfo/";

            JsonRESTHandler.RESTResponse response = this.mJsonHandler.getJson(url);

            if(response.getStatusCode() != 404)
            {
                JSONArray json = response.getAsJSONArray();

                if(json != null)
                {
                    JSONObject obj = json.getJSONObject(0);
                    String version = obj.getString("ApplicationVersion");

                    CustomSettings.setWebserviceVersion(mContext, version);
                }

                // Set also when the array was null, so true means only that the reply was not a
                // 404 and nothing threw.
                ok = true;
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            LogError(e);
        } catch (IOException e) {
            e.printStackTrace();
            LogError(e);
        } catch (JSONException e) {
            e.printStackTrace();
            LogError(e);
        }

        return ok;
    }

    /**
     * Returns the response bytes on success, and null on failure or any caught exception.
     */
    public byte[] getImage(String personIdent)
    {
        String url = "" + personIdent;

        try
        {
            JsonRESTHandler.RESTResponse response = this.mJsonHandler.getImage(url);

            if(response.isSuccess())
            {
                return response.getAsBytes();
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * True only for a non-null, successful response; every caught exception gives false.
     */
    public boolean sendImage(String personIdent, byte[] image)
    {
        try
        {
            String url = "" + personIdent;
            JsonRESTHandler.RESTResponse response = this.mJsonHandler.sendImage(url, image);
            return (response != null && response.isSuccess());
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            return false;
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Checks the stored credentials against the user-info endpoint: 401 returns false, any other
     * failure or a null first entry throws, and network or JSON errors are rethrown. On a 301 or
     * 302 it asks WebserviceHandler for a redirect target and, if one is returned, reports the
     * static loginUser result for it.
     */
    public boolean loginUser() throws Exception
    {
        try {
            String url = "";
            url += "benutzerinfo";
            JsonRESTHandler.RESTResponse resp = this.mJsonHandler.getJson(url);

            if (resp.getStatusCode() == 401) {
                return false;
            }

            if (!resp.isSuccess()) {
                throw new Exception("Failed to login!");
            }

            JSONArray responseJson = resp.getAsJSONArray();

            if (responseJson.isNull(0)) {
                throw new Exception("Failed to login!");
            }

            return true;
        } catch (HttpResponseException e) {
            if (e.getStatusCode() == 401) {
                return false;
            }

            if (e.getStatusCode() == 301 || e.getStatusCode() == 302) {
                try {
                    String redirectUrl = WebserviceHandler.getRedirectURL("");

                    if (redirectUrl != null && !redirectUrl.equalsIgnoreCase("")) {
                        SyncRequest.SYNC_STATE state = loginUser(mContext, "", "", redirectUrl);

                        if (state == SyncRequest.SYNC_STATE.Success) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                } catch (IOException ioEx) {
                }
            }

            throw new Exception("Failed to login");
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            throw e;
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } catch (JSONException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Tries a login with the given credentials and maps the outcome: a failed reply, a null first
     * entry or a 401 give Failed_to_Login, and any other error gives Failed_to_Connect. On 301 or
     * 302 it retries against the redirect target.
     */
    public static SyncRequest.SYNC_STATE loginUser(Context context, String mUser, String mPw, String mServiceURL)
    {
        // Makes sure the URL ends with a slash. Example: "svc/ " does not end with "/", but its
        // trimmed form does, so it becomes "svc/" with nothing appended.
        if(!mServiceURL.endsWith("/"))
            mServiceURL = mServiceURL.trim().concat(mServiceURL.trim().endsWith("/") ? "" : "/");

        try
        {
            JsonRESTHandler handler = new JsonRESTHandler(context, mUser, mPw);

            String url = mServiceURL + "benutzerinfo";
            JsonRESTHandler.RESTResponse resp = handler.getJson(url);

            if (!resp.isSuccess())
            {
                return SyncRequest.SYNC_STATE.Failed_to_Login;
            }
            else
            {
                JSONArray responseJson = resp.getAsJSONArray();

                if (responseJson.isNull(0))
                    return SyncRequest.SYNC_STATE.Failed_to_Login;

                return SyncRequest.SYNC_STATE.Success;
            }
        }
        catch (HttpResponseException e) {

            if (e.getStatusCode() == 401) {
                return SyncRequest.SYNC_STATE.Failed_to_Login;
            }

            // The retry recurses only when the redirect differs from the current URL, ignoring
            // case, which ends a redirect that points back at itself.
            if (e.getStatusCode() == 301 || e.getStatusCode() == 302) {
                try {
                    String redirectUrl = WebserviceHandler.getRedirectURL(mServiceURL);

                    if (redirectUrl != null && !redirectUrl.equalsIgnoreCase(mServiceURL)) {
                        return loginUser(context, mUser, mPw, redirectUrl);
                    }
                } catch (IOException ioEx) {
                }
            }
        } catch (Exception e) {
            // Any other exception falls through to Failed_to_Connect.
            if(e != null)
            {
                e.printStackTrace();
            }
        }

        return SyncRequest.SYNC_STATE.Failed_to_Connect;
    }

    /**
     * Returns false without a request when no network is available, and false on a failed reply or
     * any exception. The handler is built with a fourth argument of 1 * 1000.
     */
    public static Boolean testConnection(Context context, String serviceUrl, String user, String password)
    {
        if(!serviceUrl.endsWith("/"))
            serviceUrl = serviceUrl.trim().concat(serviceUrl.trim().endsWith("/") ? "" : "/");

        if(!SyncUtil.isNetworkAvailable(context))
            return false;

        try
        {
            JsonRESTHandler handler = new JsonRESTHandler(context, user, password, 1 * 1000);

            JsonRESTHandler.RESTResponse resp = handler.getJson(serviceUrl + "applicationinfo");

            if (!resp.isSuccess())
                return false;
        }
        catch(Exception e)
        {
            return false;
        }

        return true;
    }

    /**
     * Same checks as testConnection, but requests the user-info endpoint instead of application
     * info.
     */
    public static Boolean testUserConnection(Context context, String serviceUrl, String user, String password)
    {
        if(!serviceUrl.endsWith("/"))
            serviceUrl = serviceUrl.trim().concat(serviceUrl.trim().endsWith("/") ? "" : "/");

        if(!SyncUtil.isNetworkAvailable(context))
            return false;

        try
        {
            JsonRESTHandler handler = new JsonRESTHandler(context, user, password, 1 * 1000);

            JsonRESTHandler.RESTResponse resp = handler.getJson(serviceUrl + "benutzerinfo");

            if (!resp.isSuccess())
                return false;
        }
        catch(Exception e)
        {
            return false;
        }

        return true;
    }

    /**
     * Reads ApplicationVersion without credentials. Returns null for a failed reply, an empty
     * array, a missing key, a 401 or any other error, and follows a 301 or 302 redirect while it
     * differs from the current URL.
     */
    public static String webserviceVersion(Context context, String serviceUrl)
    {
        if(!serviceUrl.endsWith("/"))
            serviceUrl = serviceUrl.trim().concat(serviceUrl.trim().endsWith("/") ? "" : "/");

        String version = null;

        try
        {
            // Ohne Anmeldedaten
            JsonRESTHandler handler = new JsonRESTHandler(context,"","");

            JsonRESTHandler.RESTResponse resp = handler.getJson(serviceUrl + "applicationinfo");

            if (!resp.isSuccess())
                return null;

            JSONArray respData = resp.getAsJSONArray();

            // An empty array gives null before getJSONObject(0) could throw.
            if(respData.length() == 0)
                return null;

            JSONObject jsonObj = respData.getJSONObject(0);

            if(jsonObj.has("ApplicationVersion"))
            {
                return jsonObj.getString("ApplicationVersion");
            }
        }
        catch (HttpResponseException e) {
            if (e.getStatusCode() == 401) {
                return null;
            }

            if (e.getStatusCode() == 301 || e.getStatusCode() == 302) {
                try {
                    String redirectUrl = WebserviceHandler.getRedirectURL(serviceUrl);

                    if (redirectUrl != null && !redirectUrl.equalsIgnoreCase(serviceUrl)) {
                        return webserviceVersion(context, redirectUrl);
                    }
                } catch (IOException ioEx) {
                }
            }
        } catch(Exception e)
        {
            if(e != null)
            {
                e.printStackTrace();
            }
        }

        return version;
    }

    private boolean EmailSent(String ident, String rowId) {

        SQLiteAdapterBase dbh = SQLiteAdapterBase.getInstance(mContext);
        SQLiteDatabase db = dbh.getWritableDatabase();

        boolean emailSent = false;
        String query = "";
        String[] args = new String[1];
        if (rowId != null) {
            args[0] = rowId;
            query = "SELECT FehlerGesendet FROM EZ_Personalzeiten WHERE rowid = ?";
        } else {
            args[0] = ident;
            query = "SELECT FehlerGesendet FROM EZ_Personalzeiten WHERE Ident = ?";
        }

        Cursor cursor = db.rawQuery(query, args);

        if(cursor.moveToFirst())
        {
            if(cursor.getInt(0) != 1)
            {
                emailSent = false;

                ContentValues values = new ContentValues();
                values.put("FehlerGesendet", true);

                db.update("EZ_Personalzeiten", values, rowId != null ? "rowid = ?" : "Ident = ?" , args);
            }
            else
                emailSent = true;
        }
        else
            emailSent = false;

        cursor.close();

        return emailSent;
    }

    @Override
    public boolean performUpload() {
        return false;
    }

    @Override
    public void syncDefaultValues() {
    }
}
