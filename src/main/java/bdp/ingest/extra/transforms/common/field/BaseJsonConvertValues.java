package bdp.ingest.extra.transforms.common.field;

import bdp.ingest.api.transform.MapFunction;
import bdp.services.types.conversion.CoreConverters;

import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 Converts serialized JSON values back to their respective java types.

 A map holding only an "address" string becomes an IPv4 or IPv6 value (or the plain string),
 and a map holding only "epochSecond" and "nano" numbers becomes an Instant.
 Nested maps and lists are processed recursively.
 */
public abstract class BaseJsonConvertValues<T> implements MapFunction<T> {
    private final String ADDRESS_KEY = "address";
    private final String EPOCH_SECOND_KEY = "epochSecond";
    private final String NANO_KEY = "nano";

    @SuppressWarnings("unused")
    @Override
    public MapFunction<T> setConfig(final Map map) {
        return this;
    }

    // Returns a new map with whatever items are in data, but address and instant maps are converted
    @SuppressWarnings("Duplicates")
    protected Map<String, ?> getConverted(Map<String, ?> data) {
        // Collecting into a HashMap this way allows null values, which Collectors.toMap would
        // reject.
        return data.entrySet().stream()
                .collect(HashMap::new,
                        (map, entry) -> map.put(entry.getKey(), convertValues(entry.getValue())),
                        HashMap::putAll);
    }

    // Given an object, process the nested objects
    private Object convertValues(Object data){
        // The shape checks are exact: a map with any key beyond "address", or beyond "epochSecond"
        // and "nano", is treated as an ordinary map and recursed into.
        if(data instanceof Map) {
            //Cast data as a map
            Map<String, ?> map =  (Map<String, ?>) data;

            //Handle address info
            if (map.size() == 1 && map.containsKey(ADDRESS_KEY)) {

                //If there is an address with the address key, return its address as an IP
                return convertIP(map);
            } else if (map.size() == 2 && map.containsKey(EPOCH_SECOND_KEY) && map.containsKey(NANO_KEY)) {

                //If the map is an instant, parse and get epoch second and nano
                return convertInstant(map);
            } else {
                return getConverted(map);
            }
        } else if (data instanceof List) {
            return ((List<?>) data).stream()
                    .map(this::convertValues)
                    .collect(Collectors.toList());
        }

        //If not a map or a list, just return the original data with no changes
        return data;
    }

    private Object convertIP(Map<String, ?> map) {
        // A non-String address returns the map unchanged, without recursing into it.
        if(map.get(ADDRESS_KEY) instanceof String) {
            //Get address info
            String address = map.get(ADDRESS_KEY).toString();

            //Try to convert the address into an IP, if it is ipv4, otherwise ipv6, else just return the string version
            Object ip = CoreConverters.ipv4Converter().convert(address);
            // IPv4 is tried first, then IPv6. If both return null, the plain string is kept.
            if(ip == null) {
                ip = CoreConverters.ipv6Converter().convert(address);
            }

            if (ip == null) {
                ip = address;
            }
            return ip;
        }

        return map;
    }

    private Object convertInstant(Map<String, ?> map) {
        Object epochSecond = map.get(EPOCH_SECOND_KEY);
        Object nano = map.get(NANO_KEY);
        // If either part is not a Number, the map is returned unchanged. Nanos beyond one second
        // carry over: epochSecond 10 with nano 1500000000 gives 11.5 seconds.
        if (epochSecond instanceof Number && nano instanceof Number) {
            return Instant.ofEpochSecond(((Number) epochSecond).longValue(), ((Number) nano).longValue());
        }
        return map;
    }
}
