package bdp.ingest.extra.transforms.event.field;

import bdp.ingest.api.transform.MapFunction;
import bdp.ingest.transforms.common.TransformUtilities;

import com.google.common.base.Preconditions;

import java.util.Map;

import kronos.core.Event;
import kronos.core.EventBuilder;
import kronos.core.Field;

/**
 * Adds static fields to every event as it passes through
 * User defines key value pairs of field and value and a visibility
 *
 * Example:
 * <pre>{@code
 * class: bdp.ingest.extra.transforms.event.field.AddStaticEnrichmentField
 * config:
 *   vis: public
 *   fields:
 *     key01: value01
 *     key02: value02
 *
 * }</pre>
 */
public class AddStaticEnrichmentField implements MapFunction<Event> {

    private Map<String, String> fields;
    private String vis;

    public static String FIELDS_KEY = "fields";
    public static String VIS_KEY = "vis";

    @Override
    public MapFunction<Event> setConfig(Map config) {
        // Both tags are required. A missing one fails before any state is set.
        Preconditions.checkState(config.containsKey(FIELDS_KEY), "No fields to be added to events");
        Preconditions.checkState(config.containsKey(VIS_KEY), "No visibility to be added to events");
        this.fields = TransformUtilities.convertMapSS((Map) config.get(FIELDS_KEY));
        // One visibility applies to every added field.
        this.vis = (String) config.get(VIS_KEY);
        return this;
    }

    @Override
    public Event apply(Event event) {
        EventBuilder builder = EventBuilder.create(event);
        for (Map.Entry<String, String> entry : fields.entrySet()) {
            // Every configured pair is added to every event, whatever fields the event already
            // has.
            builder.withFields(new Field(entry.getKey(), entry.getValue(), vis));
        }
        return builder.build();
    }
}
