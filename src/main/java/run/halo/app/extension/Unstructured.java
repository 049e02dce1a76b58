/*
 * Wraps the raw map: Jackson builds an instance from a whole JSON object and writes it back as
 * that map, while the accessors read and write its top-level keys.
 */
package run.halo.app.extension;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.LinkedHashMap;
import java.util.Map;

import run.halo.app.infra.utils.JsonUtils;

/**
 * An extension of any kind, held as the JSON object it is.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class Unstructured {

    private final Map data;

    @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
    public Unstructured(Map data) {
        this.data = data;
    }

    @JsonValue
    public Map getData() {
        return data;
    }

    public String getApiVersion() {
        return (String) data.get("apiVersion");
    }

    public void setApiVersion(String apiVersion) {
        data.put("apiVersion", apiVersion);
    }

    public String getKind() {
        return (String) data.get("kind");
    }

    public void setKind(String kind) {
        data.put("kind", kind);
    }

    public Metadata getMetadata() {
        // Converts on each call into a new Metadata; edits to it reach the map only through
        // setMetadata.
        return JsonUtils.DEFAULT_JSON_MAPPER.convertValue(data.get("metadata"), Metadata.class);
    }

    public void setMetadata(Metadata metadata) {
        data.put("metadata", JsonUtils.DEFAULT_JSON_MAPPER.convertValue(metadata, Map.class));
    }

    /**
     * Sets the value at the path of field names, making the maps on the way.
     */
    public static void setNestedValue(Map map, Object value, String... fields) {
        var current = map;
        for (int i = 0; i < fields.length - 1; i++) {
            // For fields spec, phone this makes or reuses map.spec and puts phone in it; a non-map
            // value on the way fails the cast, and no fields at all fails the last index.
            current = (Map) current.computeIfAbsent(fields[i], key -> new LinkedHashMap<>());
        }
        current.put(fields[fields.length - 1], value);
    }
}
