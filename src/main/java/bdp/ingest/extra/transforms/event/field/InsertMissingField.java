/*
 * Fills in a label field on events that lack it, copying the label fields of the most recent
 * labelled event from the same file. This state carries across calls, so events must arrive in
 * file order through one instance.
 */
package bdp.ingest.extra.transforms.event.field;

import bdp.ingest.extra.transforms.common.field.BaseInsertMissingField;

import java.util.Collection;
import java.util.LinkedList;

import javax.annotation.Nonnull;

import kronos.core.Event;
import kronos.core.EventBuilder;
import kronos.core.Field;

public class InsertMissingField extends BaseInsertMissingField<Event> {
    private Collection<Field> previousField = new LinkedList<>();
    @Nonnull
    @Override
    public Event apply(Event event) {
        // Every event must carry the filename field; if it holds several values, any one of them
        // is used.
        String name =
                event.getFields(fileNameField).stream().findAny().map(f->f.getValue().toString())
                .orElseThrow(() -> new IllegalStateException("No filename in event."));

        if (event.getFields(label).isEmpty()) {
            // A missing label is only accepted after a labelled event from the same file;
            // otherwise the event is rejected with an exception.
            if (!previousField.isEmpty() && name.compareTo(fileName)==0) {
                EventBuilder builder = EventBuilder.create(event).withFields(previousField);
                return builder.build();
            }
            else {
                throw new IllegalStateException("First event in file missing field " + label);
            }
        } else {
            // Remembers this event's label fields and filename for the events that follow.
            previousField = event.getFields(label);
            fileName = name;
            return event;
        }
    }
}
