/*
 * Splits one entity into several through the base split logic, keyed by the entity's type. build
 * makes each part from the attributes whose keys are in the given field list, under the new type
 * with the same id and relationships.
 */
package bdp.ingest.extra.transforms.entity.field;

import bdp.ingest.extra.transforms.common.field.BaseSplit;

import gem.domain.Attribute;
import gem.domain.Entity;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public class Split extends BaseSplit<Entity> {

    @Override
    public Iterable<Entity> apply(Entity entity) {
        return split(entity, entity.getType());
    }

    @Override
    protected Optional<Entity> build(Entity entity, String newType, List<String> fields) {
        List<Attribute> newAttributes = entity.getAttributes().stream().filter(attr -> fields.contains(attr.getKey())).collect(Collectors.toList());
        // Finding fewer matching attributes than listed fields is an error unless ignoreError is
        // set. Duplicate keys on the entity can push the count up.
        if (!ignoreError && newAttributes.size() < fields.size()) {
            throw new RuntimeException("Unable to map all attributes, found = " + newAttributes + ", expected = " + fields);
        }
        // A part with no matching attributes is left out.
        if (newAttributes.size() > 0) {
            return Optional.of(Entity.newEntity(newType, entity.getId(), newAttributes, entity.getRelationships()));
        } else {
            return Optional.empty();
        }
    }
}
