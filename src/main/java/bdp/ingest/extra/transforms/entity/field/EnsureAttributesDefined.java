/*
 * Passes an entity only when every configured attribute name is present on it and none of those
 * attributes has a value whose string form is empty.
 */
package bdp.ingest.extra.transforms.entity.field;

import bdp.ingest.api.transform.FilterFunction;
import bdp.ingest.transforms.common.TransformUtilities;

import gem.domain.Attribute;
import gem.domain.Entity;

import java.util.Collection;
import java.util.Map;

public class EnsureAttributesDefined implements FilterFunction<Entity> {

    public static final String ATTRIBUTES_TAG = "attributes";
    private Collection<String> requiredAttributes;

    @Override
    public FilterFunction<Entity> setConfig(Map config) {
        // setConfig must run before apply, and the "attributes" entry may be a single name or a
        // collection.
        requiredAttributes = TransformUtilities.extractSingleOrCollection(config, ATTRIBUTES_TAG, this.getClass());
        return this;
    }

    @Override
    public boolean apply(Entity entity) {
        // An empty required list passes every entity. Required ["user"] rejects an entity whose
        // only "user" value is "".
        return requiredAttributes.stream().allMatch(requiredAttribute -> !entity.getAttributes(requiredAttribute).isEmpty() &&
                entity.getAttributes(requiredAttribute).stream().noneMatch(attribute -> attribute.getValue().toString().isEmpty()));
    }
}
