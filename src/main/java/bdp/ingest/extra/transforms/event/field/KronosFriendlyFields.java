/*
 * Renames every field key through the inherited convertKey, keeping values, visibilities and
 * order, and rebuilds the event with the original type, id and timestamp.
 */
package bdp.ingest.extra.transforms.event.field;

import bdp.ingest.extra.transforms.common.field.BaseKronosFriendlyFields;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import kronos.core.Event;
import kronos.core.Field;

public class KronosFriendlyFields extends BaseKronosFriendlyFields<Event> {
    @Override
    public Event apply(Event event) {
        return new Event(
                event.getType(),
                event.getId(),
                event.getTimestamp(),
                getConverted(event.getFields())
        );
    }

    /**
     * Produces one output field per input field; if two keys convert to the same name, the list
     * keeps both.
     */
    private List<Field> getConverted(Collection<Field> fields) {
        return fields.stream().map(
                f -> new Field(convertKey(f.getKey()), f.getValue(), f.getVisibility())
        ).collect(Collectors.toList());
    }
}
