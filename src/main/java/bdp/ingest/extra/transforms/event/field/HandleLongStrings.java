/*
 * Rebuilds an event with the same type, id and timestamp. Each field that the base class judges a
 * long string is replaced by the fields produced by handleLongString, and all other fields pass
 * through unchanged.
 */
package bdp.ingest.extra.transforms.event.field;

import bdp.ingest.extra.transforms.common.field.BaseHandleStrings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kronos.core.Event;
import kronos.core.Field;

public class HandleLongStrings extends BaseHandleStrings<Event> {
    @Override
    public Event apply(Event input) {
        List<Field> newFields = new ArrayList<>();
        for (Field next : input.getFields()) {
            if (isLongString(next.getValue())) {
                // The event type and timestamp are passed to the base class along with the field.
                // Each returned entry becomes its own field under the original visibility, in the
                // map's iteration order.
                Map<String, String> handledMap = handleLongString(
                        next.getKey(), next.getValue().toString(), next.getVisibility(),input.getType(),input.getTimestamp());
                for (Map.Entry<String, String> entry : handledMap.entrySet()) {
                    newFields.add(new Field(
                            entry.getKey(),
                            entry.getValue(),
                            next.getVisibility()
                    ));
                }
            } else {
                newFields.add(next);
            }
        }
        return new Event(input.getType(), input.getId(), input.getTimestamp(), newFields);
    }
}
