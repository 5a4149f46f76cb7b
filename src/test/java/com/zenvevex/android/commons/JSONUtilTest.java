/*
 * Checks that the JSONUtil getters return the caller's default instead of throwing in three cases:
 * a missing key or index, a value of another JSON type, and a null container, null key or JSON
 * null. Each test builds a small org.json object or array from a literal and compares each
 * getter's result with the default it passed in. The array and object defaults are compared by
 * identity, so the getters must hand back the very instance given.
 */
package com.zenvevex.android.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.zenvevex.android.commons.util.JSONUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class JSONUtilTest {

    /**
     * Shared default instances; the assertSame checks depend on these exact references coming
     * back.
     */
    private static final JSONArray DEFAULT_ARRAY = new JSONArray();
    private static final JSONObject DEFAULT_OBJECT = new JSONObject();

    @Test
    public void missingKeyOrIndexGivesDefault() throws Exception {
        JSONObject json = new JSONObject("{\"other\":1}");
        JSONArray array = new JSONArray("[\"a\"]");

        assertEquals("def", JSONUtil.getString("key", "def", json));
        assertEquals("def", JSONUtil.getString(5, "def", array));
        // A negative index counts as missing, the same as an index past the end.
        assertEquals("def", JSONUtil.getString(-1, "def", array));
        assertTrue(JSONUtil.getBoolean("key", true, json));
        assertEquals(7, JSONUtil.getInt("key", 7, json));
        assertSame(DEFAULT_ARRAY, JSONUtil.getJSONArray("key", DEFAULT_ARRAY, json));
        // This overload takes a flag instead of a default: true gives a new empty array for a
        // missing key, false gives null.
        assertEquals(0, JSONUtil.getJSONArray("key", json, true).length());
        assertNull(JSONUtil.getJSONArray("key", json, false));
        assertSame(DEFAULT_OBJECT, JSONUtil.getJSONObject("key", DEFAULT_OBJECT, json));
        assertSame(DEFAULT_OBJECT, JSONUtil.getJSONObject(3, DEFAULT_OBJECT, array));
    }

    @Test
    public void wrongTypeGivesDefault() throws Exception {
        JSONObject json = new JSONObject(
                "{\"obj\":{\"a\":1},\"arr\":[1],\"text\":\"abc\",\"num\":3}");
        JSONArray array = new JSONArray("[[1], \"x\"]");

        assertEquals("def", JSONUtil.getString("obj", "def", json));
        assertEquals("def", JSONUtil.getString(0, "def", array));
        assertFalse(JSONUtil.getBoolean("text", false, json));
        // The stored number 3 is not read as a boolean, so the default true comes back.
        assertTrue(JSONUtil.getBoolean("num", true, json));
        assertEquals(7, JSONUtil.getInt("text", 7, json));
        // An array under the key is not turned into a number, so the default 7 comes back.
        assertEquals(7, JSONUtil.getInt("arr", 7, json));
        assertSame(DEFAULT_ARRAY, JSONUtil.getJSONArray("obj", DEFAULT_ARRAY, json));
        assertNull(JSONUtil.getJSONArray("text", json, false));
        assertSame(DEFAULT_OBJECT, JSONUtil.getJSONObject("arr", DEFAULT_OBJECT, json));
        assertSame(DEFAULT_OBJECT, JSONUtil.getJSONObject(1, DEFAULT_OBJECT, array));
    }

    @Test
    public void nullContainerOrJsonNullGivesDefault() throws Exception {
        JSONObject json = new JSONObject("{\"key\":null}");
        JSONArray array = new JSONArray("[null]");

        assertEquals("def", JSONUtil.getString("key", "def", json));
        assertEquals("def", JSONUtil.getString("key", "def", null));
        assertEquals("def", JSONUtil.getString(0, "def", array));
        assertEquals("def", JSONUtil.getString(0, "def", null));
        // A null key is treated like a missing one.
        assertEquals("def", JSONUtil.getString(null, "def", json));
        // JSON null counts as absent for booleans as well, so the default true is returned.
        assertTrue(JSONUtil.getBoolean("key", true, json));
        assertTrue(JSONUtil.getBoolean("key", true, null));
        assertEquals(7, JSONUtil.getInt("key", 7, json));
        assertEquals(7, JSONUtil.getInt("key", 7, null));
        assertSame(DEFAULT_ARRAY, JSONUtil.getJSONArray("key", DEFAULT_ARRAY, null));
        assertEquals(0, JSONUtil.getJSONArray("key", null, true).length());
        assertSame(DEFAULT_OBJECT, JSONUtil.getJSONObject("key", DEFAULT_OBJECT, json));
        assertSame(DEFAULT_OBJECT, JSONUtil.getJSONObject(0, DEFAULT_OBJECT, array));
        assertSame(DEFAULT_OBJECT, JSONUtil.getJSONObject(0, DEFAULT_OBJECT, null));
    }
}
