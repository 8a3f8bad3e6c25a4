// Stand-in for the Capacitor Android runtime's JSObject: a JSONObject whose put chains.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {
    @Override
    public JSObject put(String key, boolean value) {
        return put(key, (Object) value);
    }

    @Override
    public JSObject put(String key, Object value) {
        try {
            super.put(key, value);
        } catch (JSONException error) {
            // Throws here, unlike Capacitor's JSObject, which drops the error and returns itself.
            throw new IllegalArgumentException(error);
        }
        return this;
    }
}
