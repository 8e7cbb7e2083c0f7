/*
 * Runs the configured chains of extractors over event field values and adds the results as new
 * fields, keeping the original fields. An event with no key in extractedFields is returned as is.
 * Otherwise a builder copied from the event collects each extracted path and value, with the
 * visibility of the field it came from.
 */
package bdp.ingest.extra.transforms.event.field;

import bdp.ingest.extra.transforms.common.field.BaseCascadingExtractPattern;

import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kronos.core.Event;
import kronos.core.EventBuilder;
import kronos.core.Field;

import org.apache.commons.lang3.tuple.Pair;

public class CascadingExtractPattern extends BaseCascadingExtractPattern<Event> {

    @Override
    public Event apply(final Event event) {
        if(Sets.intersection(event.keys(), extractedFields).isEmpty()) {
            return event;
        }
        final EventBuilder builder = EventBuilder.create(event);
        for(final Pair<String, List<Extractor>> cascadingExtractor : cascadingExtractorMappings) {
            final String inputPath = cascadingExtractor.getKey();
            final Collection<Field> matchingFields = event.getFields(inputPath);
            if(!matchingFields.isEmpty()) {
                matchingFields.forEach(field -> {
                    // Each value is passed alone, so every derived field inherits the visibility
                    // of its own source field.
                    extract(inputPath, Collections.singleton(field.getValue()), cascadingExtractor.getValue(),
                            (path, value) -> builder.withField(path, value, field.getVisibility()));

                });
            }
        }
        return builder.build();
    }
}
