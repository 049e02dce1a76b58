/*
 * Holds the one shared ObjectMapper used across the program, as Unstructured does, plus helpers
 * that turn its checked errors into IllegalArgumentException.
 */
package run.halo.app.infra.utils;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

public enum JsonUtils {
    ;

    /**
     * Reads and writes java.time values, dates as ISO-8601 text rather than numbers, leaves out
     * null fields and ignores unknown properties on reading.
     */
    public static final ObjectMapper DEFAULT_JSON_MAPPER = new ObjectMapper()
        .registerModule(new JavaTimeModule())
        .setSerializationInclusion(JsonInclude.Include.NON_NULL)
        .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
        .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    public static String objectToJson(Object object) {
        try {
            return DEFAULT_JSON_MAPPER.writeValueAsString(object);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Failed to write JSON", e);
        }
    }

    /**
     * Fails with IllegalArgumentException naming the target type when the text is not valid JSON
     * or does not fit the type.
     */
    public static <T> T jsonToObject(String json, Class<T> type) {
        try {
            return DEFAULT_JSON_MAPPER.readValue(json, type);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Failed to read JSON as " + type.getName(), e);
        }
    }
}
