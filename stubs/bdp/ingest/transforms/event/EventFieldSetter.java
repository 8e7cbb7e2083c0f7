// Stand-in for the bdp ingest pipeline's EventFieldSetter: sets something on an event from its configured field.
package bdp.ingest.transforms.event;

import bdp.ingest.api.transform.MapFunction;

import java.util.Map;

import kronos.core.Event;

public abstract class EventFieldSetter implements MapFunction<Event> {
    private static final String FIELD_TAG = "field";

    private String field;

    @Override
    public MapFunction<Event> setConfig(Map config) {
        if (!config.containsKey(FIELD_TAG)) {
            throw new RuntimeException("Missing config value: " + FIELD_TAG);
        }
        field = config.get(FIELD_TAG).toString();
        return this;
    }

    @Override
    public Event apply(Event event) {
        return event.keys().contains(field) ? setFromField(event, field) : event;
    }

    protected abstract Event setFromField(Event event, String fieldName);
}
