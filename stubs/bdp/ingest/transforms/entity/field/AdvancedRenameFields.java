// Stand-in for the bdp ingest pipeline's entity AdvancedRenameFields: renames every attribute to the name its subclass maps it to.
package bdp.ingest.transforms.entity.field;

import bdp.ingest.api.transform.MapFunction;
import bdp.ingest.transforms.common.TransformUtilities;

import gem.domain.Attribute;
import gem.domain.Entity;

import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;

public abstract class AdvancedRenameFields implements MapFunction<Entity> {
    private Map<String, String> overrides;
    private Map<String, String> defaults;
    private boolean ignoreUnknown;

    @Override
    public MapFunction<Entity> setConfig(Map config) {
        overrides = TransformUtilities.convertMapSS((Map) config.getOrDefault("overrides", Collections.emptyMap()));
        defaults = TransformUtilities.convertMapSS((Map) config.getOrDefault("defaults", Collections.emptyMap()));
        ignoreUnknown = Boolean.parseBoolean(String.valueOf(config.getOrDefault("ignore-unknown", false)));
        return this;
    }

    @Override
    public Entity apply(Entity entity) {
        return new Entity(entity.getIdentifier(), entity.getAttributes().stream()
                .map(attribute -> new Attribute(attribute.getId(),
                        getMappedField(attribute.getKey(), overrides, defaults, ignoreUnknown), attribute.getValue(),
                        attribute.getVisibility(), attribute.getTimestamp(), attribute.getMetadata()))
                .collect(Collectors.toList()), entity.getRelationships());
    }

    protected abstract String getMappedField(String field, Map<String, String> overrides, Map<String, String> defaults, boolean ignoreUnknown);
}
