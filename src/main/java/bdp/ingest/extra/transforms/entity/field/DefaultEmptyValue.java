/*
 * Rebuilds an entity with each attribute value passed through updateValue for that attribute's
 * key. Attribute id, key, visibility, timestamp and metadata are kept, as are the entity's type,
 * id and relationships, and the attribute count and order.
 */
package bdp.ingest.extra.transforms.entity.field;

import bdp.ingest.extra.transforms.common.field.BaseDefaultEmptyValue;

import gem.domain.Attribute;
import gem.domain.Entity;

import java.util.stream.Collectors;

public class DefaultEmptyValue extends BaseDefaultEmptyValue<Entity> {

    @Override
    public Entity apply(Entity entity) {
        return Entity.newEntity(entity.getType(), entity.getId(), entity.getAttributes().stream()
                .map(attr -> new Attribute(attr.getId(), attr.getKey(), updateValue(attr.getKey(), attr.getValue()),
                        attr.getVisibility(), attr.getTimestamp(), attr.getMetadata()))
                .collect(Collectors.toList()), entity.getRelationships());
    }
}
