/*
 * Rebuilds an event under the same identifier, passing every field's value through the inherited
 * updateValue so that the base class decides what replaces it.
 */
package bdp.ingest.extra.transforms.event.field;

import bdp.ingest.extra.transforms.common.field.BaseDefaultEmptyValue;

import java.util.stream.Collectors;

import kronos.core.Event;
import kronos.core.EventBuilder;
import kronos.core.Field;

public class DefaultEmptyValue extends BaseDefaultEmptyValue<Event> {
    @Override
    public Event apply(Event event) {
        // Each field keeps its key and visibility and its place in the order; only the value can
        // change, so the output holds exactly as many fields as the input.
        return EventBuilder.create(event.identifier())
                .withFields(event.getFields().stream().map(
                        field -> new Field(
                                field.getKey(),
                                updateValue(field.getKey(), field.getValue()),
                                field.getVisibility()
                        )).collect(Collectors.toList())
                )
                .build();
    }
}
