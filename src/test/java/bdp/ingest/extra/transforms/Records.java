package bdp.ingest.extra.transforms;

import bdp.ingest.api.model.ElasticDocument;

import gem.domain.Attribute;
import gem.domain.Entity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kronos.core.Document;
import kronos.core.Event;
import kronos.core.Field;

/** Builds the records and configs that the transform tests feed in. */
public final class Records {
    public static final String VIS = "U";

    private Records() {
    }

    /** A map in the order given: key, value, key, value... */
    public static Map<String, Object> map(Object... keyValues) {
        // Insertion order is kept, so event fields and entity attributes follow the order given.
        Map<String, Object> map = new LinkedHashMap<>();
        // Arguments come in pairs: an odd count throws ArrayIndexOutOfBoundsException, a null key
        // NullPointerException, and a repeated key keeps its last value.
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put(keyValues[i].toString(), keyValues[i + 1]);
        }
        return map;
    }

    public static List<Object> list(Object... values) {
        // A mutable copy, since Arrays.asList alone is fixed-size.
        return new ArrayList<>(Arrays.asList(values));
    }

    /** An event of id "1" at timestamp 1000 whose fields, key, value..., all have visibility VIS. */
    public static Event event(String type, Object... keyValues) {
        List<Field> fields = new ArrayList<>();
        map(keyValues).forEach((k, v) -> fields.add(new Field(k, v, VIS)));
        // Fixed id and timestamp let tests compare against "1" and 1000.
        return new Event(type, "1", 1000L, fields);
    }

    /** The values of an event's fields with that key, in order. */
    public static List<Object> values(Event event, String key) {
        return event.getFields(key).stream().map(Field::getValue).collect(Collectors.toList());
    }

    public static Document document(String type, Map<String, ?> data) {
        // Same id, timestamp and VIS as events; DocumentTransformsTest checks all of them.
        return new Document(type, "1", 1000L, VIS, data);
    }

    public static ElasticDocument elastic(String index, Map<String, ?> data) {
        return new ElasticDocument(index, "1", VIS, data);
    }

    /** An entity of id "1" whose attributes, key, value..., all have visibility VIS. */
    public static Entity entity(String type, Object... keyValues) {
        List<Attribute> attributes = new ArrayList<>();
        map(keyValues).forEach((k, v) -> attributes.add(new Attribute(k, v, VIS)));
        return Entity.newEntity(type, "1", attributes, Collections.emptyList());
    }

    /** The values of an entity's attributes with that key, in order. */
    public static List<Object> values(Entity entity, String key) {
        return entity.getAttributes(key).stream().map(Attribute::getValue).collect(Collectors.toList());
    }
}
