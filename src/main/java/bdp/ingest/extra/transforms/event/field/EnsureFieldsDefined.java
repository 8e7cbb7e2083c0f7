/*
 * Filter that passes an event only when every configured field is present and none of its values
 * renders as an empty string. setConfig must run before apply, because requireFields is only set
 * there.
 */
package bdp.ingest.extra.transforms.event.field;

import bdp.ingest.api.transform.FilterFunction;
import bdp.ingest.transforms.common.TransformUtilities;

import java.util.Collection;
import java.util.Map;

import kronos.core.Event;

public class EnsureFieldsDefined implements FilterFunction<Event> {
    public static final String FIELDS_TAG = "fields";

    private Collection<String> requireFields;

    @Override
    public FilterFunction<Event> setConfig(Map config) {
        requireFields = TransformUtilities.extractSingleOrCollection(config, FIELDS_TAG, this.getClass());

        return this;
    }

    @Override
    public boolean apply(Event event) {
        // With an empty field list, allMatch yields true and every event passes. A single blank
        // value among several occurrences fails that field.
        return requireFields.stream().allMatch(
                requiredField -> !event.getFields(requiredField).isEmpty() &&
                event.getFields(requiredField).stream().noneMatch(
                        field -> field.getValue().toString().isEmpty()
                )
        );
    }
}
