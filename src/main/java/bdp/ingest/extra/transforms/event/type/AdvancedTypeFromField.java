/*
 * Builds a new event type from the first value of each named field, encoded through the transform
 * type registry and joined with the separator, then optionally wrapped with a prefix and postfix.
 * setConfig reads the three tags before passing the map on to the superclass. setFromField returns
 * a copy of the event with the new type and the same id, timestamp and fields.
 */
package bdp.ingest.extra.transforms.event.type;

import bdp.ingest.api.transform.MapFunction;
import bdp.ingest.transforms.common.TransformUtilities;
import bdp.ingest.transforms.event.CompositeEventFieldSetter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.stream.Collectors;

import kronos.core.Event;

public class AdvancedTypeFromField extends CompositeEventFieldSetter {

    public static final String PREFIX_TAG = "prefix";
    public static final String POSTFIX_TAG = "postfix";
    public static final String SEPARATOR_TAG = "separator";

    private String prefix = null;
    private String postfix = null;
    /**
     * An empty separator means values, prefix and postfix are simply concatenated.
     */
    private String separator = "";

    @Override
    public MapFunction<Event> setConfig(Map config) {
        if(config.containsKey(PREFIX_TAG)) {
            this.prefix = config.get(PREFIX_TAG).toString();
        }
        if(config.containsKey(POSTFIX_TAG)) {
            this.postfix = config.get(POSTFIX_TAG).toString();
        }
        if(config.containsKey(SEPARATOR_TAG)) {
            this.separator = config.get(SEPARATOR_TAG).toString();
        }
        return super.setConfig(config);
    }

    @Override
    protected Event setFromField(Event event, Collection<String> fieldNames) {

        String type = String.join(separator, fieldNames.stream()
        .map(fieldName -> {
            // Only the first value of each named field contributes to the type.
            return TransformUtilities.TRANSFORM_TYPE_REGISTRY.encode(event.getFields(fieldName).iterator().next().getValue());
        })
        .collect(Collectors.toList()));

        Collection<String> typeList = new ArrayList<String>();

        // A null prefix is left out entirely, while an empty-string prefix still adds a leading
        // separator; with prefix "x", values "a" and "b" and separator ".", the result is "x.a.b".
        if (prefix != null) {
            typeList.add(prefix);
        }

        typeList.add(type);

        if (postfix != null) {
            typeList.add(postfix);
        }

        type = String.join(separator, typeList);

        // Runs after joining, so spaces and slashes in the prefix, postfix and separator are
        // replaced as well: "my type/a" becomes "my_type_a".
        type = type.replaceAll(" ", "_").replaceAll("/", "_");

        return new Event(type,
                           event.getId(),
                           event.getTimestamp(),
                           event.getFields());
    }
}
