/*
 * Adds attributes to an entity by running each configured chain of extractors over the values of
 * its input attribute, while keeping the original attributes. apply returns the input unchanged
 * when none of its attribute keys are in extractedFields. Otherwise it copies the entity and
 * appends each extracted path and value to the copy as a new attribute.
 */
package bdp.ingest.extra.transforms.entity.field;

import bdp.ingest.extra.transforms.common.field.BaseCascadingExtractPattern;

import com.google.common.collect.Sets;

import gem.domain.Attribute;
import gem.domain.Entity;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

public class CascadingExtractPattern extends BaseCascadingExtractPattern<Entity> {
    /** {@inheritDoc} */
    @Override
    public Entity apply(final Entity entity) {
        // Skipping here avoids copying entities that have nothing to extract.
        if(Sets.intersection(entity.attributeKeys(), extractedFields).isEmpty())
            return entity;

        final Entity transformedEntity = Entity.newEntity(entity.getType(), entity.getId(), entity.getAttributes(),
                entity.getRelationships());
        for(final Pair<String, List<Extractor>> cascadingExtractor : cascadingExtractorMappings) {
            final String inputPath = cascadingExtractor.getKey();
            final Collection<Attribute> matchingAttrs = entity.getAttributes(inputPath);
            if(!matchingAttrs.isEmpty()) {
                // Each attribute value is extracted on its own, so its visibility is carried to
                // every attribute derived from it.
                matchingAttrs.forEach(attr -> extract(inputPath, Collections.singleton(attr.getValue()), cascadingExtractor.getValue(),
                        (path, value) -> transformedEntity.addAttribute(new Attribute(path, value, attr.getVisibility()))));
            }
        }
        return transformedEntity;
    }
}
