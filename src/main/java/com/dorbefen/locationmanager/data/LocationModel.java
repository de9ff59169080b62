/*
 * Holds one stored record's id, uuid and raw JSON text. getJson parses the text again on every
 * call, so each caller gets its own fresh JSONObject, and gets null, with the parse error logged,
 * when the text doesn't parse.
 */
package com.dorbefen.locationmanager.data;

import com.dorbefen.locationmanager.logger.TSLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One stored location record, as SQLiteLocationDAO reads it back.
 */
public class LocationModel {
    public Integer id;
    public boolean destroyed = false;

    private final String uuid;
    private final String json;

    public LocationModel(LocationDAO dao, int id, String uuid, String timestamp, String json) {
        this.id = id;
        this.uuid = uuid;
        this.json = json;
    }

    public String getUUID() {
        return uuid;
    }

    /**
     * The record's JSON, or null when what is stored isn't a JSON object.
     */
    public JSONObject getJson() {
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            return null;
        }
    }
}
