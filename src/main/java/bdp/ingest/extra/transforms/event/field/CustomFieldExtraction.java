/*
 * Re-keys value fields using the value of a paired name field. The config maps a name-field key to
 * a value-field key. setConfig inverts this into mapping (value key → name key) and keeps the name
 * keys. apply rebuilds the event from its identifier, renaming each value field and dropping the
 * name fields.
 */
package bdp.ingest.extra.transforms.event.field;

import bdp.ingest.api.transform.MapFunction;
import bdp.ingest.transforms.common.TransformUtilities;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kronos.core.Event;
import kronos.core.EventBuilder;
import kronos.core.Field;

public class CustomFieldExtraction implements MapFunction<Event> {

    private Map<String, String> mapping;
    private Set<String> nameFields;

    @Override
    public MapFunction<Event> setConfig(Map config) {
        final Map<String, String> tempMapping = TransformUtilities.convertMapSS(config);
        mapping = new HashMap<>();
        for(final Map.Entry<String, String> pair : tempMapping.entrySet()) {
            // If two name fields point at the same value key, only one entry survives: the later
            // one in iteration order.
            mapping.put(pair.getValue(), pair.getKey());
        }
        nameFields = tempMapping.keySet();
        return this;
    }

    @Override
    public Event apply(Event event) {
        final EventBuilder builder = EventBuilder.create(event.identifier());
        for(final Field checkField : event.getFields()) {
            if(mapping.keySet().contains(checkField.getKey())) {
                // For example, config {cs1Label: cs1} with cs1Label="user" and cs1="bob" gives
                // user=bob. Several name fields give one output field each.
                final Collection<Field> nameFields = event.getFields(mapping.get(checkField.getKey()));
                for(final Field nameField : nameFields) {
                    builder.withField(nameField.getValue().toString(), checkField.getValue(), checkField.getVisibility());
                }
                // When no name field is present, the value field is kept under its original key.
                if(nameFields.isEmpty()) {
                    builder.withFields(checkField);
                }
            } else if(!this.nameFields.contains(checkField.getKey())) {
                builder.withFields(checkField);
            }
        }
        return builder.build();
    }
}
