// Stand-in for kronos core's EventBuilder: each with... call changes the builder in place.
package kronos.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class EventBuilder {
    private final String type;
    private final String id;
    private long timestamp;
    private final List<Field> fields = new ArrayList<>();

    private EventBuilder(String type, String id, long timestamp) {
        this.type = type;
        this.id = id;
        this.timestamp = timestamp;
    }

    public static EventBuilder create(Event event) {
        return new EventBuilder(event.getType(), event.getId(), event.getTimestamp()).withFields(event.getFields());
    }

    public static EventBuilder create(Identifier identifier) {
        return new EventBuilder(identifier.getType(), identifier.getId(), identifier.getTimestamp());
    }

    public EventBuilder withField(String key, Object value, String visibility) {
        fields.add(new Field(key, value, visibility));
        return this;
    }

    public EventBuilder withFields(Field... newFields) {
        return withFields(Arrays.asList(newFields));
    }

    public EventBuilder withFields(Collection<Field> newFields) {
        fields.addAll(newFields);
        return this;
    }

    public EventBuilder withTimestamp(long newTimestamp) {
        timestamp = newTimestamp;
        return this;
    }

    public Event build() {
        return new Event(type, id, timestamp, fields);
    }
}
