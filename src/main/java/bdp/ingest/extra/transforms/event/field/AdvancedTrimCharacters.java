/*
 * Rebuilds an event whose field values are the string form of each value after removeChars has run
 * for that field's key. Type, id, timestamp, field keys and visibilities are kept, so non-string
 * values come out as strings.
 */
package bdp.ingest.extra.transforms.event.field;

import bdp.ingest.extra.transforms.common.field.BaseAdvancedTrimCharacters;

import java.util.stream.Collectors;

import kronos.core.Event;
import kronos.core.Field;

/**
 * Field value character trimmer
 */
public class AdvancedTrimCharacters extends BaseAdvancedTrimCharacters<Event> {

    @Override
    public Event apply(Event event) {
        return new Event(event.getType(), event.getId(), event.getTimestamp(), event.getFields().stream()
                .map(field -> new Field(field.getKey(), removeChars(field.getKey(), field.getValue().toString()),
                        field.getVisibility())).collect(Collectors.toList()));
    }
}
