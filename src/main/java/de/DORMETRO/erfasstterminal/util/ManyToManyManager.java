/*
 * Brings a link table in SQLite in line with reference lists from JSON entities. The with setters
 * name the table and its key and reference columns, and withEntitiesByReferenceField loads the
 * desired lists. process needs all of these set first; it deletes rows of those keys whose
 * reference is gone and inserts the missing ones. Rows of keys not in the entity list are left
 * alone.
 */
package de.DORMETRO.erfasstterminal.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManyToManyManager {
    private SQLiteDatabase db;
    private String table;
    private String keyField;
    private String referenceField;
    private final Integer CHUNK_SIZE = 500;
    private List<String> keys;
    private Map<String,ReferenceInfo> references;

    public ManyToManyManager(SQLiteDatabase db){
        this.db = db;
    }

    public ManyToManyManager withTable(String table){
        this.table = table;
        return this;
    }

    public ManyToManyManager withKeyField(String field){
        keyField = field;
        return this;
    }

    public ManyToManyManager withReferenceField(String field){
        referenceField = field;
        return this;
    }

    /**
     * Each entity's "Ident" becomes a key, in order, and the array under key becomes its list plus
     * a JSONObject index mapping each reference to true. A second entity with the same Ident
     * replaces the first one's ReferenceInfo.
     */
    public ManyToManyManager withEntitiesByReferenceField(List<JSONObject> entities, String key) throws JSONException {
        keys = new ArrayList<>();
        references = new HashMap<>();

        for(int i=0;i < entities.size(); i++) {
            final JSONObject entity = entities.get(i);
            final List<String> finalReferences = ToStringList((JSONArray) entity.get(key));
            keys.add(entity.getString("Ident"));
            references.put(entity.getString("Ident"), new ReferenceInfo() {{
                index = new JSONObject();
                list = finalReferences;
            }});
            //Create index for quick access
            for(int a=0;a < finalReferences.size();a++) {
                // The index lets process test membership without scanning the list.
                references.get(entity.getString("Ident")).index.put(finalReferences.get(a), true);
            }
        }
        return this;
    }

    /**
     * Converts a JSONArray to a List of Strings.
     */
    private List<String> ToStringList(JSONArray input) throws JSONException {
        List<String> list = new ArrayList<>();
        for(int i=0;i < input.length();i++){
            list.add(input.getString(i));
        }
        return list;
    }

    public void process() throws JSONException {
        // Create index
        Map<String,Map<String,Boolean>> index = new HashMap<>();

        // Escape quotes so keys can be used safely inside the IN list
        List<String> escapedKeys = new ArrayList<>();
        for (String key : keys) {
            // Doubling a single quote is SQL literal escaping: a'b becomes a''b.
            escapedKeys.add(key.replace("'", "''"));
        }

        // First remove deprecated entries and fill up the index
        Cursor cursor = db.rawQuery("SELECT * FROM " + table + " WHERE " + keyField + " IN ('" + TextUtils.join("','", escapedKeys) + "')", null);
        // The query above reads only rows of the loaded keys; table and column names go in as
        // given.
        int keyIdx = cursor.getColumnIndex(keyField);
        int referenceIdx = cursor.getColumnIndex(referenceField);
        while(cursor.moveToNext()){
            String key = cursor.getString(keyIdx);
            String reference = cursor.getString(referenceIdx);

            // index collects what the table already holds, as key to reference to true, for the
            // insert pass.
            if(!index.containsKey(key)){
                index.put(key, new HashMap<String, Boolean>());
            }

            if(!index.get(key).containsKey(reference)) {
                index.get(key).put(reference, true);
            }

            // A stored reference missing from the key's new list is deleted. It stays in index,
            // which does not matter because the insert pass only walks the new lists.
            if(!(references.get(key).index.has(reference) && references.get(key).index.getBoolean(reference))){
                // Delete if it doesn't exist anymore
                db.execSQL("DELETE FROM " + table + " WHERE " + keyField + " = ? AND " + referenceField + " = ?", new String[]{
                        key, reference
                });
            }
        }
        cursor.close();

        // Insert new entries if they are not in the index (so they are not updated)
        for(int i=0;i < keys.size();i++){
            // Every reference of the new list that is not already stored is inserted, with bound
            // values.
            String key = keys.get(i);
            for(int j=0;j < references.get(key).list.size(); j++){
                String reference = references.get(key).list.get(j);
                // Insert if it doesn't exist before
                if (!index.containsKey(key)
                        || index.get(key).get(reference) == null
                        || !index.get(key).get(reference)
                ) {
                    db.execSQL("INSERT INTO " + table + "(" + keyField + "," + referenceField + ") VALUES (?, ?)", new String[]{
                            key, reference
                    }
                    );
                }
            }
        }
    }


    /**
     * Holds each key's desired references: list keeps their order for inserting, and index answers
     * membership for deleting.
     */
    private class ReferenceInfo {
        public List<String> list;
        public JSONObject   index;
    }
}
