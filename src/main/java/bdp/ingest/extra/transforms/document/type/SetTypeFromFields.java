/*
 * Assigns a document's type from the first configured rule whose field paths all have values in
 * the document. If no rule matches, it throws. The config maps each type name to a list of field
 * paths.
 */
package bdp.ingest.extra.transforms.document.type;

import bdp.ingest.api.transform.MapFunction;
import bdp.ingest.transforms.common.DocumentUtilities;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kronos.core.Document;

public class SetTypeFromFields implements MapFunction<Document>
{
    /**
     * Insertion order is kept, so rules listed earlier take priority. Calling setConfig again adds
     * to or overwrites entries.
     */
    private final Map<String, List<String>> types = new LinkedHashMap<>();
    @Override
    public MapFunction<Document> setConfig(Map map)
    {
        // Every config value must be a List, otherwise IllegalStateException is thrown.
        for (Map.Entry<Object, Object> type : ((Set<Map.Entry<Object, Object>>) map.entrySet())) {
            if (type.getValue() instanceof List) {
                types.put(type.getKey().toString(), (List<String>) type.getValue());
            } else {
                throw new IllegalStateException("Expected map value to be a list.");
            }
        }
        return this;
    }

    @Override
    public Document apply(Document document)
    {
        for (Map.Entry<String, List<String>> type : types.entrySet()) {
            boolean containsFields = true;
            // A rule with an empty field list stays true and so matches any document. Example:
            // {"a":["x"], "b":["x","y"]} gives "a" for a document holding x and y.
            for (String field : type.getValue()) {
                List<Object> objects = DocumentUtilities.getObjects(document.getData(), field);
                if (objects.size() == 0) {
                    containsFields = false;
                    break;
                }
            }
            if (containsFields) {
                return new Document(type.getKey(), document.getId(),
                        document.getTimestamp(), document.getVisibility(),
                        document.getData());
            }
        }
        // Reached when no rule matches, which includes an empty config.
        throw new RuntimeException("Unable to determine type from document.");
    }
}
