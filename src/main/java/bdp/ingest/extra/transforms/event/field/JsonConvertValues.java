/*
 * Turns dotted field names into a nested document, applies the inherited getConverted, and
 * flattens the converted document back into fields under the same identifier. Visibilities
 * recorded by path are restored on the rebuilt fields.
 */
package bdp.ingest.extra.transforms.event.field;

import bdp.ingest.extra.transforms.common.field.BaseJsonConvertValues;
import bdp.ingest.transforms.common.DocumentUtilities;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kronos.core.Event;
import kronos.core.EventBuilder;
import kronos.core.Field;

public class JsonConvertValues extends BaseJsonConvertValues<Event> {
    @Override
    public Event apply(Event event) {
        Map<String, ?> data = new HashMap<>();
        Map<String, String> visibilities = new HashMap<>();

        event.getFields().forEach(
                field -> {
                    String path = field.getKey();
                    DocumentUtilities.addValues(data, path, Collections.singleton(field.getValue()));
                    visibilities.put(path, field.getVisibility());
                    // The immediate parent path also gets the visibility, so "a.b.c" records "a.b"
                    // as well. Higher ancestors are not recorded.
                    if (path.contains(".")) {
                        visibilities.put(path.substring(0, path.lastIndexOf(".")), field.getVisibility());
                    }
                }
        );

        // Keys with no recorded path get a null visibility from Map.get. For repeated paths, the
        // last field's visibility is the one used.
        return EventBuilder.create(event.identifier()).withFields(Lists.newArrayList(
                DocumentUtilities.flatten(getConverted(data), (k, v) -> new Field(k, v, visibilities.get(k)))
        )).build();
    }
}
