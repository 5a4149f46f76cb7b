/*
 * Wraps one Jackson ObjectMapper in a lazily created singleton and uses it to read JSON from
 * strings, byte arrays or streams into objects and to write objects back as JSON strings. The
 * constructor configures the mapper once: unknown JSON properties are skipped, and fields of any
 * visibility are detected. Each write also sets the shared mapper to leave out null-valued
 * properties.
 */
package com.solrotix.data;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.introspect.VisibilityChecker;

import java.io.IOException;
import java.io.InputStream;

public class JsonParser {

    private final ObjectMapper mJsonObjectMapper = new ObjectMapper();

    private static JsonParser sInstance = null;

    public static JsonParser getInstance() {
        //check again to prevent NPE as this may have been assigned by another thread
        if (sInstance == null) {
            synchronized (JsonParser.class) {
                // The second check inside the lock stops two threads from each creating a parser.
                if (sInstance == null) {
                    sInstance = new JsonParser();
                }
            }
        }
        return sInstance;
    }


    protected JsonParser() {
        // Unknown properties are skipped instead of failing, so payloads with extra fields still
        // map.
        mJsonObjectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // Fields of any visibility are detected, so private fields map without getters or setters.
        mJsonObjectMapper.setVisibilityChecker(VisibilityChecker.Std.defaultInstance()
                .withFieldVisibility(JsonAutoDetect.Visibility.ANY));
    }

    /**
     * Returns the shared mapper itself, so any configuration change made through it affects every
     * caller.
     */
    public ObjectMapper getMapper() {
        return mJsonObjectMapper;
    }

    public <T> T jsonStringToObject(String jsonData, Class<T> targetMapObject)
            throws JsonParseException,
            JsonMappingException,
            IOException {

        return mJsonObjectMapper.reader(targetMapObject).readValue(jsonData);

    }

    public <T> T jsonStringToObject(byte[] jsonData, Class<T> targetMapObject)
            throws JsonParseException,
            JsonMappingException,
            IOException {

        return mJsonObjectMapper.reader(targetMapObject).readValue(jsonData);

    }

    /**
     * The TypeReference form keeps generic types, such as a list of some class, that a Class
     * argument cannot express.
     */
    public <T> T jsonStringToObject(String jsonData, TypeReference<T> targetMapObject)
            throws JsonParseException,
            JsonMappingException,
            IOException {

        return mJsonObjectMapper.reader(targetMapObject).readValue(jsonData);

    }

    public <T> T jsonStringToObject(InputStream jsonDataStream, Class<T> targetMapObject)
            throws JsonParseException,
            JsonMappingException,
            IOException {

        return mJsonObjectMapper.reader(targetMapObject).readValue(jsonDataStream);

    }

    public String objectToJsonString(Object object) throws JsonGenerationException,
            JsonMappingException, IOException {

        // Applied to the shared mapper on every call, so everything it writes from then on omits
        // nulls, for example {a:1,b:null} is written as {"a":1}.
        mJsonObjectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);

        return mJsonObjectMapper.writeValueAsString(object);

    }

}
