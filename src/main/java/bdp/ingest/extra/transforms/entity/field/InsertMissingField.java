package bdp.ingest.extra.transforms.entity.field;

import bdp.ingest.extra.transforms.common.field.BaseInsertMissingField;

import gem.domain.Attribute;
import gem.domain.Entity;

import java.util.Collection;
import java.util.LinkedList;

import javax.annotation.Nonnull;

/**
 * Stateful. Entities from one file must arrive consecutively, because a missing label is filled
 * from the last entity of the same file that had one.
 */
public class InsertMissingField extends BaseInsertMissingField<Entity> {
    /**
     * Label attributes of the most recent entity that carried them.
     */
    private Collection<Attribute> previousField = new LinkedList<>();

    /**
     * {@inheritDoc}
     *
     * Insert a field into the entity, if it is missing
     */
    @Nonnull
    @Override
    public Entity apply(Entity entity) {
        // Every entity must carry the file name field, or this throws.
        String name = entity.getAttributes(fileNameField).stream().findAny().orElseThrow(() -> new IllegalStateException("No filename in entity.")).getValue().toString();

        if(entity.getAttributes(label).isEmpty()) {
            // First entity in file is missing the field OR different files are interleaved
            if(previousField.isEmpty() || name.compareTo(fileName) != 0) {
                throw new IllegalStateException("First entity in file missing attribute " + label);
            } else {
                // Associate the missing attribute with the entity
                entity.addAttribute(previousField);
            }
        } else {
            // Cache the attribute
            previousField = entity.getAttributes(label);
            // Remembered so later entities can be matched to this file.
            fileName = name;
        }

        // The input entity itself is returned, with any inserted attribute added to it.
        return entity;
    }
}
