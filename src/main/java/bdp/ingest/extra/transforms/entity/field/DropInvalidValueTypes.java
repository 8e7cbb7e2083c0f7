/*
 * Rebuilds an entity that keeps only the attributes whose key and value isValid accepts,
 * preserving the identifier, the relationships and the order of the kept attributes.
 */
package bdp.ingest.extra.transforms.entity.field;

import bdp.ingest.extra.transforms.common.field.BaseDropInvalidValueTypes;

import gem.domain.Attribute;
import gem.domain.Entity;

import java.util.stream.Collectors;

public class DropInvalidValueTypes extends BaseDropInvalidValueTypes<Entity> {

    @Override
    public Entity apply(Entity entity) {
        return new Entity(entity.getIdentifier(), entity.getAttributes().stream()
                .filter(attr -> isValid(attr.getKey(), attr.getValue()))
                .collect(Collectors.toList()), entity.getRelationships());
    }
}
