/*
 * Rebuilds an entity in which each attribute that isLongString accepts is replaced by the
 * key/value pairs that handleLongString returns for it, and all other attributes are kept as they
 * are. Replacements take the place of the original attribute in the list.
 */
package bdp.ingest.extra.transforms.entity.field;

import bdp.ingest.extra.transforms.common.field.BaseHandleStrings;

import gem.domain.Attribute;
import gem.domain.Entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HandleLongStrings extends BaseHandleStrings<Entity> {
    @Override
    public Entity apply(Entity input) {
        List<Attribute> newAttributes = new ArrayList<>();
        for (Attribute attribute : input.getAttributes()) {
            if (isLongString(attribute.getValue())) {
                Map<String, String> handledMap = handleLongString(attribute.getKey(), attribute.getValue().toString(),
                        attribute.getVisibility(), input.getType(), attribute.getTimestamp());
                for (Map.Entry<String, String> entry : handledMap.entrySet()) {
                    // Each replacement is built from key, value and the original visibility only,
                    // and the order within a group follows the returned map's iteration.
                    newAttributes.add(new Attribute(entry.getKey(), entry.getValue(), attribute.getVisibility()));
                }
            } else {
                newAttributes.add(attribute);
            }
        }
        return Entity.newEntity(input.getType(), input.getId(), newAttributes, input.getRelationships());
    }
}
