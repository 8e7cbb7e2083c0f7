package bdp.ingest.extra.transforms.common.field;

import bdp.ingest.api.transform.MapFunction;
import bdp.ingest.transforms.common.TransformUtilities;

import java.util.Collections;
import java.util.Map;

/**
 * BaseTransform will remove the first and last character(s) from the field value provided the fieldsMap matches and value starts and ends with char/string.
 * Transform configurations are added to fieldsMap
 * @param <T>
 */
public abstract class BaseTrimCharacters<T> implements MapFunction<T> {
    /**
     * FIELDS_TAG is a configuration parameter to hold map of fields and char/string to remove from value.
     */
    public static String FIELDS_TAG = "fields";

    private Map<String, String> fieldsMap = Collections.emptyMap();

    @Override
    public MapFunction<T> setConfig(Map config) {
        if (!config.containsKey(FIELDS_TAG)) {
            throw new RuntimeException(String.format("%s configuration parameter is required.", FIELDS_TAG));
        }

        fieldsMap = TransformUtilities.convertMapSS((Map) config.get(FIELDS_TAG));
        return this;
    }

    protected Object trimValue(String key, Object value) {
        // Unconfigured keys and non-string values are returned untouched.
        if (fieldsMap.containsKey(key) && value instanceof String) {
            String text = (String) value;
            String toTrim = fieldsMap.get(key);
            // The length check keeps prefix and suffix from overlapping: with toTrim "\"", the
            // value "\"x\"" becomes "x", while a lone "\"" is left as is.
            if (text.length() >= 2 * toTrim.length() && text.startsWith(toTrim) && text.endsWith(toTrim)) {
                return text.substring(toTrim.length(), text.length() - toTrim.length());
            }
        }
        return value;
    }
}
