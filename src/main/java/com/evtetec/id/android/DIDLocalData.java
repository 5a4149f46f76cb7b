/*
 * Parses a JSON request into a callback name and a keys object, then collects values for those
 * keys and serializes them as the reply. The constructor reads "keys", or "data" when "keys" is
 * absent or null, as either an object or an array of names. setKeys fills in values later, and
 * formatResponse returns the keys as JSON or null when there are none. Parse failures are reported
 * as LocalDataException.
 */
package com.evtetec.id.android;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DIDLocalData {

    private static final String CALLBACK = "callback";
    private static final String DATA = "data";
    private static final String KEYS = "keys";

    private String callback;
    private JSONObject keys;


    /**
     * Example: {"callback":"cb","keys":["a","b"]} gives callback cb and keys {"a":"","b":""};
     * {"data":{"x":"1","y":null}} gives {"x":"1","y":""}. If neither member is present, get(DATA)
     * throws and a LocalDataException results; any other value type leaves keys empty.
     */
    DIDLocalData(final String pData) throws LocalDataException {

        JSONObject jsonData;

        try {
            jsonData = new JSONObject(pData);
        } catch (Exception pEx) {
            throw new LocalDataException();
        }

        // An absent or JSON-null callback stays null, so hasCallback returns false.
        if (!jsonData.isNull(CALLBACK)) {
            try {
                callback = jsonData.getString(CALLBACK);
            } catch (Exception pEx) {
                throw new LocalDataException();
            }
        }

        try {
            keys = new JSONObject();
            final Object keysData;
            if (!jsonData.isNull(KEYS)) {
                keysData = jsonData.get(KEYS);
            } else {
                keysData = jsonData.get(DATA);
            }

            if (keysData instanceof JSONObject) {
                final JSONObject keyObj = (JSONObject) keysData;

                final Iterator<?> iter = keyObj.keys();
                String key;
                while (iter.hasNext()) {
                    key = (String) iter.next();
                    keys.put(key, (!keyObj.isNull(key)) ? keyObj.getString(key) : "");
                }
            } else if (keysData instanceof JSONArray) {
                final JSONArray arrKeys = (JSONArray) keysData;

                final int keysLen = arrKeys.length();
                for (int x = 0; x < keysLen; x++) {
                    final String k = arrKeys.getString(x);
                    keys.put(k, "");
                }
            }
        } catch (JSONException pEx) {
            throw new LocalDataException(pEx.getLocalizedMessage());
        }
    }

    JSONObject getKeys() {
        return keys;
    }

    /**
     * Returns null when there are no keys, which makes toString return null as well.
     */
    String formatResponse() {
        if (hasKeys()) {
            return keys.toString();
        } else {
            return null;
        }
    }

    boolean hasCallback() {
        return !DIDUtils.isNullOrEmpty(callback);
    }

    String getCallback() {
        return callback;
    }

    /**
     * An empty or null value is ignored and the key keeps its earlier value. A value that parses
     * as a JSON object is stored nested, otherwise it is stored as a string: "{\"b\":\"c\"}"
     * becomes an object and "x" stays the string x.
     */
    void setKeys(final String pKey, final String pValue) {
        if (!DIDUtils.isNullOrEmpty(pValue)) {
            try {
                keys.put(pKey, new JSONObject(pValue));
            } catch (JSONException pEx) {
                try {
                    keys.put(pKey, pValue);
                } catch (JSONException pEx2) {
                }
            }
        }
    }

    boolean hasKeys() {
        return (keys != null && keys.length() > 0);
    }

    @Override
    public String toString() {
        return formatResponse();
    }

    /**
     * Inner, not static, so it is created through an instance, as the constructor above does.
     */
    class LocalDataException extends Exception {

        private static final String DEFAULT_MESSAGE = "Invalid DIDLocalData object";

        private static final long serialVersionUID = 1L;

        public LocalDataException() {
            super(DEFAULT_MESSAGE);
        }

        public LocalDataException(String pMessage) {
            super(pMessage);
        }
    }

}
