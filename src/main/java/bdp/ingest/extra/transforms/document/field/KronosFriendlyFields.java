package bdp.ingest.extra.transforms.document.field;

import bdp.ingest.extra.transforms.common.field.BaseKronosFriendlyFields;

import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Multimap;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kronos.core.Document;

public class KronosFriendlyFields extends BaseKronosFriendlyFields<Document> {

    @Override
    public Document apply(Document document) {
        return new Document(document.identifier(), document.getVisibility(), getConverted(document.getData()));
    }

    /**
     * Recursively converts the data, building a LinkedListMultimap for every level.
     * Keys are converted with convertKey and values with
     * {@link KronosFriendlyFields#convertValue(Object)}.
     *
     * @param data Map of raw data
     * @return Map of converted data
     */
    private Map<String, ?> getConverted(Map<String, ?> data) {
        // A multimap is used because two raw keys can convert to the same key; both values are
        // then kept under it, in insertion order.
        Multimap<String, Object> multiMap = LinkedListMultimap.create();
        data.entrySet().forEach(entry -> multiMap.put(convertKey(entry.getKey()), convertValue(entry.getValue())));
        // The values of a LinkedListMultimap view are lists, which the unwrapping below relies on.
        Map<String, Collection<Object>> map = multiMap.asMap();

        // Unwrap keys that hold a single value
        Map<String, Object> returnMap = new HashMap<>();

        for (String key : map.keySet()) {
            Collection value = map.get(key);
            if (value instanceof List) {
                // One value is stored bare and two or more stay as a list, e.g. keys that both
                // convert to "x" with values 1 and 2 give x=[1, 2].
                if (((List) value).size() == 1) {
                    returnMap.put(key, ((List) value).get(0));
                } else {
                    returnMap.put(key, value);
                }
            }
        }
        return returnMap;
    }

    /**
     * Convert the value object.
     * Maps are converted recursively and lists have each of their elements converted.
     *
     * @return Object (can be Map, may need to convert to Map<String, Object>)
     */
    private Object convertValue(Object value) {

        if (value instanceof Map) {

            // Nested maps go through the same key conversion and merging as the top level.
            return getConverted((Map<String, ?>) value);

        } else if (value instanceof List) {

            return ((List<?>) value).stream().map(this::convertValue).collect(Collectors.toList());

        } else {

            return value;
        }
    }

}
