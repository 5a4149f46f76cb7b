/*
 * Wraps a parsed answer. The error block is parsed once, in the constructor, into a GCErrorBlock
 * holding GCError entries, while data is looked up from raw on each call. getKeyError supplies the
 * message that GuestControllerRequest gives its GuestControllerError.
 */
package com.evtetec.id.android.guestcontroller;

import com.evtetec.id.android.DIDUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A guest controller answer: {"data": guest, "error": {"keyCategory", "errors": [{"code"}]}}, with
 * the HTTP status and headers.
 */
public class GuestControllerResponse {

    private final JSONObject raw;
    private final int statusCode;
    private final Map<String, String> headers;
    private final GCErrorBlock error;

    public GuestControllerResponse(JSONObject raw, int statusCode, Map<String, String> headers) {
        this.raw = raw;
        this.statusCode = statusCode;
        // Headers are never null, so callers can read them without a check.
        this.headers = headers != null ? headers : Collections.<String, String>emptyMap();
        JSONObject errorJSON = DIDUtils.getJSONObject(raw, "error");
        // With no error object, error stays null, which is what hasError tests.
        this.error = errorJSON != null ? new GCErrorBlock(errorJSON) : null;
    }

    public boolean hasData() {
        return getData() != null;
    }

    public JSONObject getData() {
        return DIDUtils.getJSONObject(raw, "data");
    }

    public boolean hasError() {
        return error != null;
    }

    public GCErrorBlock getError() {
        return error;
    }

    /**
     * A 2xx answer that carries a guest.
     */
    public boolean isSuccess() {
        // Both conditions are needed: a 200 answer with no data is not a success, and neither is a
        // 404 that carries data.
        return statusCode >= 200 && statusCode < 300 && hasData();
    }

    /**
     * The error codes, comma separated; null without errors.
     */
    public String getErrorCodes() {
        if (error == null || !error.hasErrors()) {
            return null;
        }
        // Codes join in array order: errors [{code:a},{code:b}] give "a,b"; an entry whose code is
        // null adds the text null.
        StringBuilder codes = new StringBuilder();
        for (GCError e : error.getErrors()) {
            codes.append(codes.length() > 0 ? "," : "").append(e.getCode());
        }
        return codes.toString();
    }

    /**
     * The first error's code (a localization id); null without errors.
     */
    public String getKeyError() {
        // Only the first entry counts: for [{code:a},{code:b}] this returns a.
        return error != null && error.hasErrors() ? error.getErrors().get(0).getCode() : null;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public JSONObject getRaw() {
        return raw;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public static class GCErrorBlock {
        private final String keyCategory;
        private final List<GCError> errors = new ArrayList<GCError>();

        GCErrorBlock(JSONObject json) {
            keyCategory = DIDUtils.getString(json, "keyCategory");
            JSONArray list = json.optJSONArray("errors");
            // A missing errors array leaves the list empty; the null check sits in the loop
            // condition.
            for (int i = 0; list != null && i < list.length(); i++) {
                // optJSONObject yields null for an entry that is not an object.
                errors.add(new GCError(list.optJSONObject(i)));
            }
        }

        public boolean hasKeyCategory() {
            return keyCategory != null;
        }

        public String getKeyCategory() {
            return keyCategory;
        }

        public boolean hasErrors() {
            return !errors.isEmpty();
        }

        public List<GCError> getErrors() {
            return errors;
        }
    }

    public static class GCError {
        private final String code;

        GCError(JSONObject json) {
            code = DIDUtils.getString(json, "code");
        }

        public boolean hasCode() {
            return code != null;
        }

        public String getCode() {
            return code;
        }
    }
}
