package bdp.ingest.extra.transforms.event.field;

import bdp.ingest.extra.transforms.common.field.BaseTrimCharacters;

import java.util.stream.Collectors;

import kronos.core.Event;
import kronos.core.Field;

/**
 * <p>
 *  Removes desired characters from both the start and end of the value of all fields.
 * </p>
 *
 *<p>
 *  Excellent for cleaning up data so future operations are more accurate.
 *</p>
 */
public class TrimCharacters extends BaseTrimCharacters<Event>
{

    /**
     * <p>
     *  Runs over all fields and strips out the characters that are specified.
     * </p>
     *
     * @param event
     *  Event that will have modifications made on it.
     *
     * @return
     *  Event that has all its fields trimmed.
     */
    @Override
    public Event apply(final Event event)
    {
        // Builds a new event with the same type, id and timestamp. trimValue receives each field's
        // key as well as its value, and visibility is copied unchanged.
        return new Event(event.getType(),
                         event.getId(),
                         event.getTimestamp(),
                         event.getFields().stream()
                            .map(field -> new Field(field.getKey(), trimValue(field.getKey(), field.getValue()), field.getVisibility()))
                            .collect(Collectors.toList()));
    }
}
