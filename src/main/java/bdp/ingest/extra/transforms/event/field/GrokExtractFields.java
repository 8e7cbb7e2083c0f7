/*
 * For each occurrence of the target field, runs the inherited extract over its text and appends
 * every returned name and value as a new field carrying the source field's visibility.
 */
package bdp.ingest.extra.transforms.event.field;

import bdp.ingest.extra.transforms.common.field.BaseGrokExtractFields;

import java.util.Map;

import kronos.core.Event;
import kronos.core.EventBuilder;
import kronos.core.Field;

public class GrokExtractFields extends BaseGrokExtractFields<Event> {
    @Override
    public Event apply(Event event) {
        EventBuilder enrichedEvent = EventBuilder.create(event);
        // With prepend set, target "msg" and extracted name "ip" give the field "msg_ip";
        // otherwise names are used as returned.
        String prefix = prepend ? target + "_" : "";

        for ( Field field: event.getFields(target) ) {
            final Map<String, Object> extractedFields = extract(field.getValue().toString());
            extractedFields.forEach(
                    (k,v) -> enrichedEvent.withField(prefix+k, v, field.getVisibility()
                    )
            );
        }
        return enrichedEvent.build();
    }
}
