/*
 * Builds new fields whose names come from the data itself. For each configured pair, the values at
 * one path are copied under field names read from another path, optionally nested under a
 * configured prefix.
 */
package bdp.ingest.extra.transforms.document.field;

import bdp.ingest.api.transform.MapFunction;
import bdp.ingest.transforms.common.DocumentUtilities;
import bdp.ingest.transforms.common.TransformUtilities;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kronos.core.Document;

/**
 * This default transform extracts values from one field, called the key,
 * and adds it to another field, called value.
 *
 */
public class CustomFieldExtraction implements MapFunction<Document> {
    public static final String PATH_TAG = "path";
    public static final String MAPPINGS_TAG = "mappings";

    private Map<String, String> mapping;
    private String path;

    @Override
    public MapFunction<Document> setConfig(Map config) {
        if (config.containsKey(MAPPINGS_TAG)) {
            mapping = new HashMap<>();
            // Each mapping entry runs from value path to name path: the key holds the values to
            // copy, and the value holds the field names.
            for(Map.Entry<String, String> pair : TransformUtilities.convertMapSS((Map) config.get(MAPPINGS_TAG)).entrySet()) {
                mapping.put(pair.getKey(), pair.getValue());
            }
            // The trailing dot is added here so apply can join the prefix and the name directly.
            // Without a path, names land at the top level.
            path = "";
            if (config.containsKey(PATH_TAG)) {
                path = (String) config.get(PATH_TAG) + ".";
            }
        } else {
            throw new IllegalStateException("No fields list defined in the configuration");
        }
        return this;
    }

    @Override
    public Document apply(Document document) {
        Map<String, ?> data = DocumentUtilities.copyData(document.getData());

        // Reads come from the working copy, so a field added by one mapping can be read by a later
        // one. HashMap order decides which mapping runs first.
        for(String key: mapping.keySet()) {
            List<?> valObjects = DocumentUtilities.getObjects(data, key);
            // The lookupKey should only be String
            List<Object> keyObjects = DocumentUtilities.getObjects(data,mapping.get(key));

            if (valObjects.size() > 0) {
                // Every value pairs with every string name. Values [x, y] and names [a, b] under
                // prefix "p." add both x and y to p.a and to p.b. Non-string names are skipped.
                valObjects.forEach(valObject -> keyObjects.forEach(keyObject -> {
                    if (keyObject instanceof String) {
                        DocumentUtilities.addValues(data,path + keyObject, Collections.singletonList(valObject));
                    }
                }));
            }
        }
        // Type, id, timestamp and visibility carry over, and only the data is replaced.
        return new Document(document.getType(),
                document.getId(),
                document.getTimestamp(),
                document.getVisibility(),
                data);

    }

}
