/*
 * Rebuilds a CEF event from its identifier. Each field is copied unless dropField excludes it. For
 * a custom key that has a matching "<key>Label" field, the value is also added under the label's
 * value as the field name.
 */
package bdp.ingest.extra.transforms.event.field;

import bdp.ingest.extra.transforms.common.field.BaseCEFMapping;

import kronos.core.Event;
import kronos.core.EventBuilder;
import kronos.core.Field;

public class CEFMapping extends BaseCEFMapping<Event> {
    @Override
    public Event apply(Event event) {
        EventBuilder builder = EventBuilder.create(event.identifier());
        event.getFields().forEach(f -> enrich(f, event, builder));
        return builder.build();
    }

    private void enrich(Field field, Event event, EventBuilder builder) {
        String cefKey = field.getKey();
        if (isCustomKey(cefKey)) {
            String cefLabelKey = cefKey + "Label";
            // Only the first label field is used. For example, cs1=abc with cs1Label=user adds
            // user=abc.
            if (event.getFields(cefLabelKey).iterator().hasNext()) {
                Field labelField = event.getFields(cefLabelKey).iterator().next();
                builder.withField(labelField.getValue().toString(), field.getValue(), field.getVisibility());
            }
        }
        if (!dropField(cefKey)) {
            builder.withFields(field);
        }
    }
}
