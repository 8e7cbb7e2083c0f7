package bdp.ingest.extra.transforms.common.field;

import bdp.ingest.api.transform.MapFunction;
import bdp.services.types.conversion.Converter;
import bdp.services.types.conversion.CoreConverters;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 Converts values to their respective java types. Types where type-key:"type" and value-key:"val".
 An example below:

 ex: {"key" :{"type":"integer", "val":"1"}}
 The value is passed through the converter registered for "integer".

 The type may be a list of types, which are applied in series to each value.
 The value may be a list, in which case each element is converted on its own;
 a list with a single element is returned as that element.
 Nested maps and lists are processed recursively.
 */
public abstract class BaseInterpretedConvertValues<T> implements MapFunction<T> {
    // The type function map
    static Map<String, Converter<?>> converters;
    private final String TYPE_KEY_TAG = "type-key";
    private final String VALUE_KEY_TAG = "value-key";

    protected String typeKey = "type";
    protected String valueKey = "val";

    static {
        converters = new HashMap<>();
        converters.put("bigdec", CoreConverters.bigDecimalConverter());
        converters.put("bigint", CoreConverters.bigIntegerConverter());
        converters.put("byte", CoreConverters.byteConverter());
        converters.put("boolean", CoreConverters.booleanConverter());
        converters.put("date", CoreConverters.dateConverter());
        converters.put("double", CoreConverters.doubleConverter());
        converters.put("float", CoreConverters.floatConverter());
        converters.put("inet4", CoreConverters.inet4AddressConverter());
        converters.put("inet6", CoreConverters.inet6AddressConverter());
        converters.put("integer", CoreConverters.integerConverter());
        converters.put("instant", CoreConverters.instantConverter());
        converters.put("ipv4", CoreConverters.ipv4Converter());
        converters.put("ipv6", CoreConverters.ipv6Converter());
        converters.put("long", CoreConverters.longConverter());
        converters.put("short", CoreConverters.shortConverter());
        converters.put("string", CoreConverters.stringConverter());
        converters.put("uri", CoreConverters.uriConverter());
    }


    @SuppressWarnings("unused")
    @Override
    public MapFunction<T> setConfig(final Map map) {
        //optional config params for type and value key
        if(map.containsKey(TYPE_KEY_TAG)){
            typeKey = map.get(TYPE_KEY_TAG).toString();
        }
        if(map.containsKey(VALUE_KEY_TAG)){
            valueKey = map.get(VALUE_KEY_TAG).toString();
        }
        return this;
    }

    // Returns a new map with whatever items are in data, but values that are maps with entries typeKey and valueKey are converted
    @SuppressWarnings("Duplicates")
    protected Map<String, ?> getConverted(Map<String, ?> data) {
        // Collecting into a HashMap this way allows null values, which Collectors.toMap would
        // reject with a NullPointerException.
        return data.entrySet().stream()
                .collect(HashMap::new,
                        (map, entry) -> map.put(entry.getKey(), convertValues(entry.getValue())),
                        HashMap::putAll);
    }

    // Given an object, process the nested objects
    private Object convertValues(Object data){
        if (data instanceof Map) {
            //Cast data as a map
            Map<String, ?> dataAsMap = (Map<String, ?>) data;

            // Both keys must be present. A map holding only one of them is treated as an ordinary
            // nested map and recursed into.
            if (dataAsMap.containsKey(typeKey) && dataAsMap.containsKey(valueKey)) {
                return convert(dataAsMap.get(typeKey), dataAsMap.get(valueKey));
            } else {
                return getConverted(dataAsMap);
            }
        }

        if (data instanceof List) {
            return ((List<?>) data).stream()
                    .map(this::convertValues)
                    .collect(Collectors.toList());
        }

        //If not a map or a list, just return the original data with no changes
        return data;
    }

    //Given a type and a value, handles whether the value is a list or not
    private Object convert(Object type, Object value) {
        //Handle whether there is one type, or multiple types specified
        Set<String> types = new LinkedHashSet<>();
        // A LinkedHashSet keeps the configured order and drops repeats, so
        // ["string","integer","string"] applies string and then integer.
        if(type instanceof List){
            ((List<?>)type).forEach(x -> types.add(x.toString()));
        } else {
            types.add(type.toString());
        }

        //Given the value, convert it into arraylist form
        List<Object> values = new ArrayList<>();
        if (value instanceof List) {
            values.addAll((List<?>)value);
        } else {
            values.add(value);
        }

        //For each value, apply all type functions in series
        for (int i = 0; i < values.size(); i++) {
            for (String nextType : types) {
                Object replacement = convert(nextType, values.get(i));
                // A null result leaves the previous value in place, and the next type in the
                // series is applied to it.
                if (replacement != null) {
                    values.set(i, replacement);
                }
            }
        }

        // A one-element list collapses to that element: {"type":"integer","val":["1"]} gives 1,
        // not [1]. An empty list stays an empty list.
        if(values.size() == 1){
            return values.get(0);
        } else {
            return values;
        }
    }

    private Object convert(String type, Object value) {
        if (converters.containsKey(type.toLowerCase())) {
            return converters.get(type.toLowerCase()).convert(value);
        } else {
            // An unknown type name throws, which fails conversion of the whole map.
            throw new IllegalStateException("Unknown value type " + type);
        }
    }
}
