/*
 * Assigns an event type by checking configured field lists in order. setConfig stores each map key
 * as a type name with its list of required field names, and apply returns a copy of the event
 * typed with the first entry whose fields are all present.
 */
package bdp.ingest.extra.transforms.event.type;

import bdp.ingest.api.transform.MapFunction;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kronos.core.Event;

/**
 * Determines an event type by inspecting the fields present.
 */
public class SetTypeFromFields implements MapFunction<Event> {

    /**
     * Insertion order follows the config map's iteration order, and earlier entries win when
     * several match.
     */
    private final Map<String, List<String>> types = new LinkedHashMap<>();

    @Override
    public MapFunction<Event> setConfig(Map map) {
        Set<Map.Entry<Object, Object>> typeEntries = map.entrySet();
        for (Map.Entry<Object, Object> type : typeEntries) {
            Object value = type.getValue();
            if (value instanceof List) {
                // Repeated setConfig calls add entries; a repeated key gets the new list but keeps
                // its original position.
                this.types.put(type.getKey().toString(), (List)value);
            } else {
                // Entries read before the bad value remain stored.
                throw new IllegalStateException("Expected map value to be a list.");
            }
        }
        return this;
    }

    @Override
    public Event apply(Event event) {
        for (Map.Entry<String, List<String>> type : this.types.entrySet()) {
            // An empty field list matches every event that reaches it.
            boolean containsFields = true;
            for (String field : type.getValue()) {
                if (event.getFields(field).isEmpty()) {
                    containsFields = false;
                    break;
                }
            }
            if (containsFields) {
                return new Event(type.getKey(), event.getId(), event.getTimestamp(), event.getFields());
            }
        }
        // Also thrown when no types are configured at all.
        throw new RuntimeException("Unable to determine type from event.");
    }
}
