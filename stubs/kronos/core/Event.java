// Stand-in for kronos core's Event: a type, an id, a timestamp and fields in order.
package kronos.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class Event {
    private final String type;
    private final String id;
    private final long timestamp;
    private final List<Field> fields;

    public Event(String type, String id, long timestamp, Collection<Field> fields) {
        this.type = type;
        this.id = id;
        this.timestamp = timestamp;
        this.fields = new ArrayList<>(fields);
    }

    public String getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public Identifier identifier() {
        return new Identifier(type, id, timestamp);
    }

    public Collection<Field> getFields() {
        return new ArrayList<>(fields);
    }

    public Collection<Field> getFields(String key) {
        return fields.stream().filter(f -> f.getKey().equals(key)).collect(Collectors.toList());
    }

    public Set<String> keys() {
        return fields.stream().map(Field::getKey).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    @Override
    public String toString() {
        return "Event{type=" + type + ", id=" + id + ", timestamp=" + timestamp + ", fields=" + fields + "}";
    }
}
