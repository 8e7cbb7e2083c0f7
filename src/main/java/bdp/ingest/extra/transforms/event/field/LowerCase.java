/*
 * Rebuilds an event under the same identifier with every field key lowercased and values and
 * visibilities unchanged; it takes no configuration.
 */
package bdp.ingest.extra.transforms.event.field;

import bdp.ingest.api.transform.MapFunction;

import java.util.Map;

import kronos.core.Event;
import kronos.core.EventBuilder;

public class LowerCase implements MapFunction<Event> {
    @Override
    public MapFunction<Event> setConfig(Map config) {
        return this;
    }

    @Override
    public Event apply(final Event event) {
        EventBuilder builder = EventBuilder.create(event.identifier());
        // toLowerCase uses the default locale, so the resulting keys can depend on the JVM's
        // locale setting.
        event.getFields().forEach(
                field -> builder.withField(field.getKey().toLowerCase(), field.getValue(), field.getVisibility())
        );

        return builder.build();
    }
}
