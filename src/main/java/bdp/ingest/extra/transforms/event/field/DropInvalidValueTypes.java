/*
 * Filters an event's fields, keeping only those whose key and value the inherited isValid accepts,
 * and rebuilds the event under the same identifier.
 */
package bdp.ingest.extra.transforms.event.field;

import bdp.ingest.extra.transforms.common.field.BaseDropInvalidValueTypes;

import java.util.stream.Collectors;

import kronos.core.Event;
import kronos.core.EventBuilder;

public class DropInvalidValueTypes extends BaseDropInvalidValueTypes<Event> {
    @Override
    public Event apply(Event event) {
        // Rejected fields are dropped rather than replaced; if none pass, the event carries no
        // fields.
        return EventBuilder.create(event.identifier())
                .withFields(event.getFields().stream()
                        .filter(field -> isValid(field.getKey(), field.getValue()))
                        .collect(Collectors.toList())
                ).build();
    }
}
