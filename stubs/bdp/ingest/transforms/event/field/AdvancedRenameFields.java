// Stand-in for the bdp ingest pipeline's event AdvancedRenameFields: renames every field to the name its subclass maps it to.
package bdp.ingest.transforms.event.field;

import bdp.ingest.api.transform.MapFunction;
import bdp.ingest.transforms.common.TransformUtilities;

import java.util.Collections;
import java.util.Map;

import kronos.core.Event;
import kronos.core.EventBuilder;

public abstract class AdvancedRenameFields implements MapFunction<Event> {
    private Map<String, String> overrides;
    private Map<String, String> defaults;
    private boolean ignoreUnknown;

    @Override
    public MapFunction<Event> setConfig(Map config) {
        overrides = TransformUtilities.convertMapSS((Map) config.getOrDefault("overrides", Collections.emptyMap()));
        defaults = TransformUtilities.convertMapSS((Map) config.getOrDefault("defaults", Collections.emptyMap()));
        ignoreUnknown = Boolean.parseBoolean(String.valueOf(config.getOrDefault("ignore-unknown", false)));
        return this;
    }

    @Override
    public Event apply(Event event) {
        EventBuilder builder = EventBuilder.create(event.identifier());
        event.getFields().forEach(field -> builder.withField(
                getMappedField(field.getKey(), overrides, defaults, ignoreUnknown), field.getValue(), field.getVisibility()));
        return builder.build();
    }

    protected abstract String getMappedField(String field, Map<String, String> overrides, Map<String, String> defaults, boolean ignoreUnknown);
}
