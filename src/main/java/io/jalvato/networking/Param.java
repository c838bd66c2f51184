/*
 * Thin builder over one JSONObject whose put calls chain. ABRequest.setParameter takes the object
 * itself through toJson.
 */
package io.jalvato.networking;

import io.jalvato.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request parameters, sent as one JSON object. A Param value nests as an object; a null value
 * leaves the key out.
 */
public class Param {

    private final JSONObject json = new JSONObject();

    /**
     * A null value removes the key, as JSONObject.put does.
     */
    public Param put(String key, Object value) {
        try {
            // A nested Param is embedded by reference, so later changes to it show in this object
            // too.
            json.put(key, value instanceof Param ? ((Param) value).toJson() : value);
        } catch (JSONException e) {
            // A value JSONObject rejects, such as a NaN double, is logged and skipped; the chain
            // goes on.
            Logger.e("[JalvaTo] Could not add parameter " + key, e);
        }
        return this;
    }

    public JSONObject toJson() {
        return json;
    }
}
