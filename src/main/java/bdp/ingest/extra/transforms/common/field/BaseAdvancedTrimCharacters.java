package bdp.ingest.extra.transforms.common.field;

import bdp.ingest.api.transform.MapFunction;
import bdp.ingest.transforms.common.TransformUtilities;

import java.util.Collections;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Removes every leading and trailing character of a field value that is in the characters configured for that field.
 *
 * Required Transform Settings:
 *      fields: map
 *          field name to the string of characters to remove, e.g. {"name": "\"'"} turns "'a b'" into a b
 */
public abstract class BaseAdvancedTrimCharacters<T> implements MapFunction<T> {
    public static final String FIELDS_TAG = "fields";

    private Map<String, String> fieldsMap = Collections.emptyMap();

    @Override
    public MapFunction<T> setConfig(Map config) {
        // A missing or non-map value fails at configuration time, before any record is seen.
        if (!(config.get(FIELDS_TAG) instanceof Map)) {
            throw new RuntimeException(String.format("%s configuration parameter is required as a map.", FIELDS_TAG));
        }
        fieldsMap = TransformUtilities.convertMapSS((Map) config.get(FIELDS_TAG));
        return this;
    }

    protected String removeChars(String key, String value) {
        String chars = fieldsMap.get(key);
        // Any mix of the characters is stripped from both ends, not the string as a sequence: with
        // "\"'", "\"'x y'\"" becomes x y. Fields with no entry are returned unchanged.
        return chars == null ? value : StringUtils.strip(value, chars);
    }
}
