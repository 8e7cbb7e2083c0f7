package bdp.ingest.extra.transforms.common.field;

import bdp.ingest.api.transform.MapFunction;

import java.util.HashMap;
import java.util.Map;

/**
 * Gives a field its configured default value when its value is null or an empty string.
 *
 * Required Transform Settings:
 *      fields: map
 *          field name to default value
 */
public abstract class BaseDefaultEmptyValue<T> implements MapFunction<T> {
    public static final String FIELDS_TAG = "fields";

    private final Map<String, Object> defaults = new HashMap<>();

    @Override
    public MapFunction<T> setConfig(Map config) {
        if (!(config.get(FIELDS_TAG) instanceof Map)) {
            throw new RuntimeException(String.format("%s configuration parameter is required as a map.", FIELDS_TAG));
        }
        // Cleared so defaults of an earlier config don't linger.
        defaults.clear();
        ((Map<?, ?>) config.get(FIELDS_TAG)).forEach((k, v) -> defaults.put(k.toString(), v));
        return this;
    }

    protected Object updateValue(String key, Object value) {
        // Only null and exactly "" are replaced, and only for configured fields; whitespace stays.
        // A default configured as null yields null.
        return (value == null || "".equals(value)) && defaults.containsKey(key) ? defaults.get(key) : value;
    }
}
