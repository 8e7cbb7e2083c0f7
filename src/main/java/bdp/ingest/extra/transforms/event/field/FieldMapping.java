package bdp.ingest.extra.transforms.event.field;

import bdp.ingest.api.transform.MapFunction;

import java.util.Map;

import kronos.core.Event;
import kronos.core.EventBuilder;
import kronos.core.Field;

/**
 * Replaces field values through a per-key table from value to replacement. Values are matched by
 * their string form.
 */
public class FieldMapping implements MapFunction<Event> {
    public static String FIELDS_TAG = "fields";
    private Map<String, Map<String, String>> fields;

    @Override
    public MapFunction<Event> setConfig(Map config) {
        if (config.containsKey(FIELDS_TAG))
            fields = (Map<String, Map<String, String>>) config.get(FIELDS_TAG);
        else
            throw new RuntimeException("'" + FIELDS_TAG + "' not configured for " + this.getClass().getName());

        return this;
    }

    @Override
    public Event apply(final Event event) {
        // Starts from the identifier only, so every field must be re-added in updateField or it is
        // lost.
        EventBuilder builder = EventBuilder.create(event.identifier());
        event.getFields().forEach(
                field -> updateField(field, builder)
        );

        return builder.build();
    }

    /**
     * A key with a table but no entry for this value keeps its original value.
     */
    private void updateField(Field field, EventBuilder builder) {
        String key = field.getKey();
        String val = field.getValue().toString();

        // Confirm mapping is configured for field and value
        if (fields.containsKey(key) && fields.get(key).get(val) != null) {
            builder.withField(key, fields.get(key).get(val), field.getVisibility());
        }

        // Default behavior is to just copy the field
        // Note that if a mapping is configured, but the value does not match, we take the default
        // behavior.
        else builder.withFields(field);
    }
}
