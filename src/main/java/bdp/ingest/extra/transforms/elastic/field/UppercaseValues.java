/*
 * Returns a copy of an Elasticsearch document with String field values upper-cased, either for the
 * configured field names only or for every field when none are configured. setConfig may replace
 * the field list, and apply builds a new data map and a new document with the same index, id and
 * visibility.
 */
package bdp.ingest.extra.transforms.elastic.field;

import bdp.ingest.api.model.ElasticDocument;
import bdp.ingest.api.transform.MapFunction;
import bdp.ingest.transforms.common.TransformUtilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

public class UppercaseValues implements MapFunction<ElasticDocument> {
    private static final String FIELDS_TAG = "fields";
    /**
     * Stays empty unless the "fields" entry is configured, and an empty list makes every field
     * eligible in apply.
     */
    private Collection<String> fields = new ArrayList<>();

    /** {@inheritDoc} */
    @Override
    public MapFunction<ElasticDocument> setConfig(Map config) {
        if (config.containsKey(FIELDS_TAG)) {
            fields = TransformUtilities.extractSingleOrCollection(config, FIELDS_TAG, this.getClass());
        }
        return this;
    }

    /** {@inheritDoc} */
    @Override
    @Nonnull
    public ElasticDocument apply(ElasticDocument document) {
        final Map<String, ?> originalData = document.getData();
        final Map<String, Object> data = new HashMap<>();
        originalData.entrySet().forEach(field -> {
            // For example, with fields=["name"], {"name":"bob","city":"x"} becomes
            // {"name":"BOB","city":"x"}.
            if (fields.contains(field.getKey()) || fields.isEmpty()) {
                // Values that are not Strings, such as numbers or lists, are copied unchanged even
                // when their field is selected.
                if (field.getValue() instanceof String) {
                    data.put(field.getKey(), field.getValue().toString().toUpperCase());
                } else {
                    data.put(field.getKey(), field.getValue());
                }
            } else {
                data.put(field.getKey(), field.getValue());
            }
        });

        // A missing id is passed on as null.
        return new ElasticDocument(document.getIndex(), document.getId().orElse(null), document.getVisibility(), data);
    }
}
