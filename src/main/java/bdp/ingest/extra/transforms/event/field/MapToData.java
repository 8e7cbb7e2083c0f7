/*
 * Keeps only the fields nested under the inherited path and strips that prefix from their names,
 * rebuilding the event under the same identifier.
 */
package bdp.ingest.extra.transforms.event.field;

import bdp.ingest.extra.transforms.common.field.BaseMapToData;

import java.util.stream.Collectors;

import kronos.core.Event;
import kronos.core.EventBuilder;
import kronos.core.Field;

public class MapToData extends BaseMapToData<Event> {
    @Override
    public Event apply(Event event) {
        return EventBuilder.create(event.identifier()).withFields(
                event.getFields().stream().filter( f -> f.getKey().startsWith(path + "."))
                        .map( f -> {
                            String newKey = f.getKey().substring(path.length()+1);
                            return new Field(newKey, f.getValue(), f.getVisibility());
                        } ).collect(Collectors.toList())
        ).build();
    }
}
