/*
 * Uppercases the String values of the configured fields, or of every field when none are
 * configured. Values that are not strings pass through untouched. The output keeps the identifier,
 * id, timestamp and visibility.
 */
package bdp.ingest.extra.transforms.document.field;

import bdp.ingest.api.transform.MapFunction;
import bdp.ingest.transforms.common.DocumentUtilities;
import bdp.ingest.transforms.common.TransformUtilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import kronos.core.Document;
import kronos.core.DocumentBuilder;

public class UppercaseValues implements MapFunction<Document> {

    public static final String FIELDS_TAG = "fields";

    /**
     * An empty collection means every field is uppercased.
     */
    private Collection<String> fields = new ArrayList<>();

    @Override
    public MapFunction<Document> setConfig(Map config) {
        if (config.containsKey(FIELDS_TAG)) {
            // The setting may be a single name or a collection; without it the empty default
            // applies.
            fields = TransformUtilities.extractSingleOrCollection(config, FIELDS_TAG, this.getClass());
        }
        return this;
    }

    @Override
    public Document apply(Document document) {

        Map<String, ?> data = DocumentUtilities.updateValues(document.getData(), (k, v) -> {

            // A key is matched only by exact equality with a configured name.
            if (fields.contains(k) || fields.isEmpty()) {

                if (v instanceof String) {
                    // toUpperCase with no argument uses the default locale.
                    return v.toString().toUpperCase();
                } else {
                    return v;
                }
            } else {
                return v;
            }
        });

        // Id and timestamp are set explicitly, alongside the identifier and visibility, so they
        // carry over.
        return DocumentBuilder.create(document.identifier())
                .withId(document.getId())
                .withTimestamp(document.getTimestamp())
                .withVisibility(document.getVisibility())
                .withData(data).build();
    }

}
