package bdp.ingest.extra.transforms.common.field;

import bdp.ingest.api.transform.MapFunction;
import bdp.services.types.conversion.Converter;

import java.util.HashMap;
import java.util.Map;

/**
 * Finds the values that can't be converted to the type configured for their field.
 *
 * Required Transform Settings:
 *      fields: map
 *          field name to a type name of BaseInterpretedConvertValues (integer, long, ipv4, date, uri, ...)
 */
public abstract class BaseDropInvalidValueTypes<T> implements MapFunction<T> {
    public static final String FIELDS_TAG = "fields";

    private final Map<String, Converter<?>> fieldConverters = new HashMap<>();

    @Override
    public MapFunction<T> setConfig(Map config) {
        if (!(config.get(FIELDS_TAG) instanceof Map)) {
            throw new RuntimeException(String.format("%s configuration parameter is required as a map.", FIELDS_TAG));
        }
        fieldConverters.clear();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) config.get(FIELDS_TAG)).entrySet()) {
            // Type names are looked up in lower case, so "Integer" works; an unknown or null type
            // fails here at configuration.
            Converter<?> converter = BaseInterpretedConvertValues.converters.get(String.valueOf(entry.getValue()).toLowerCase());
            if (converter == null) {
                throw new RuntimeException("Unknown value type " + entry.getValue() + " for field " + entry.getKey() + " in " + FIELDS_TAG);
            }
            fieldConverters.put(entry.getKey().toString(), converter);
        }
        return this;
    }

    protected boolean isValid(String key, Object value) {
        Converter<?> converter = fieldConverters.get(key);
        // Fields without a configured type always pass; a value is invalid only when its converter
        // returns null, e.g. "x" for integer.
        return converter == null || converter.convert(value) != null;
    }
}
