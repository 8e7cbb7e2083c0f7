/*
 * Reads, per array path, which element entry names the new field and which entry holds its value.
 * applyFlatten then walks that array in a data map and adds each value under the named key next to
 * the array. setConfig has to run first, because applyFlatten looks the path up in the mappings it
 * builds.
 */
package bdp.ingest.extra.transforms.common.field;

import bdp.ingest.api.transform.MapFunction;
import bdp.ingest.transforms.common.DocumentUtilities;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Turns the elements of an array of key/value maps into fields beside the array, which stays.
 *
 * Required Transform Settings:
 *      mappings: map
 *          array path to {"key-field": element field naming the new field, "value-field": element field holding its value}
 */
public abstract class BaseCustomKVPArrayExtraction<T> implements MapFunction<T> {
    public static final String MAPPINGS_TAG = "mappings";
    public static final String KEY_FIELD_TAG = "key-field";
    public static final String VALUE_FIELD_TAG = "value-field";

    // array path -> (key field, value field)
    protected final Map<String, Pair<String, String>> mappings = new LinkedHashMap<>();

    @Override
    public MapFunction<T> setConfig(Map config) {
        if (!(config.get(MAPPINGS_TAG) instanceof Map)) {
            throw new RuntimeException(String.format("%s configuration parameter is required as a map.", MAPPINGS_TAG));
        }
        mappings.clear();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) config.get(MAPPINGS_TAG)).entrySet()) {
            // A non-map entry value is treated as an empty map, so it fails the check below with
            // the same message as a map that lacks either name.
            Map<?, ?> fields = entry.getValue() instanceof Map ? (Map<?, ?>) entry.getValue() : Collections.emptyMap();
            if (fields.get(KEY_FIELD_TAG) == null || fields.get(VALUE_FIELD_TAG) == null) {
                throw new RuntimeException(String.format("%s entry %s needs a map with %s and %s.",
                        MAPPINGS_TAG, entry.getKey(), KEY_FIELD_TAG, VALUE_FIELD_TAG));
            }
            // A later entry for the same path replaces the earlier pair, while the LinkedHashMap
            // keeps the path at its first position.
            mappings.put(entry.getKey().toString(),
                    Pair.of(fields.get(KEY_FIELD_TAG).toString(), fields.get(VALUE_FIELD_TAG).toString()));
        }
        return this;
    }

    protected void applyFlatten(String arrayPath, Map<String, ?> data) {
        Pair<String, String> fields = mappings.get(arrayPath);
        // For "a.arr" the prefix is "a.", so an element with key x yields "a.x"; a top-level path
        // has no dot, lastIndexOf gives -1, and the prefix is empty.
        String prefix = arrayPath.substring(0, arrayPath.lastIndexOf('.') + 1);
        for (Object element : DocumentUtilities.getObjects(data, arrayPath)) {
            if (element instanceof Map) {
                Object key = ((Map<?, ?>) element).get(fields.getKey());
                Object value = ((Map<?, ?>) element).get(fields.getValue());
                // An element lacking either entry, such as {"k": "z"} with no value, adds nothing,
                // and so does a non-map element.
                if (key != null && value != null) {
                    DocumentUtilities.addValues(data, prefix + key, Collections.singletonList(value));
                }
            }
        }
    }
}
