// Stand-in for the bdp ingest pipeline's CompositeEventFieldSetter: sets something on an event from its configured fields.
package bdp.ingest.transforms.event;

import bdp.ingest.api.transform.MapFunction;
import bdp.ingest.transforms.common.TransformUtilities;

import java.util.Collection;
import java.util.Map;

import kronos.core.Event;

public abstract class CompositeEventFieldSetter implements MapFunction<Event> {
    private Collection<String> fields;

    @Override
    public MapFunction<Event> setConfig(Map config) {
        fields = TransformUtilities.extractSingleOrCollection(config, "fields", getClass());
        return this;
    }

    @Override
    public Event apply(Event event) {
        return event.keys().containsAll(fields) ? setFromField(event, fields) : event;
    }

    protected abstract Event setFromField(Event event, Collection<String> fieldNames);
}
