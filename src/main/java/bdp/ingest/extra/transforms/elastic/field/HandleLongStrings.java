/*
 * Rebuilds a document's data leaf by leaf, replacing each value the inherited test marks as a long
 * string with the fields that handleLongString returns. Other leaves are re-added at their own
 * paths.
 */
package bdp.ingest.extra.transforms.elastic.field;

import bdp.ingest.api.model.ElasticDocument;
import bdp.ingest.extra.transforms.common.field.BaseHandleStrings;
import bdp.ingest.transforms.common.DocumentUtilities;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class HandleLongStrings extends BaseHandleStrings<ElasticDocument>
{
    @Override
    public ElasticDocument apply(ElasticDocument document)
    {
        // Starts from an empty map, so only leaves that visitAll reaches make it into the result.
        Map<String, ?> data = new HashMap<>();
        // Taken once, so every long string in one document gets the same timestamp.
        long timestamp = System.currentTimeMillis();
        DocumentUtilities.visitAll(document.getData(), (k, v) -> {
            if (isLongString(v)) {
                // The returned path-to-string map is added in place of the long value, which is
                // not kept itself.
                Map<String, String> handledMap = handleLongString(k,
                        v.toString(), document.getVisibility(),
                        document.getIndex(), timestamp);
                for (Map.Entry<String, String> entry : handledMap.entrySet()) {
                    DocumentUtilities.addValues(data, entry.getKey(),
                            Collections.singletonList(entry.getValue()));
                }
            } else {
                DocumentUtilities.addValues(data, k,
                        Collections.singletonList(v));
            }
        });
        return new ElasticDocument(document.getIndex(), document.getId().orElse(
                null), document.getVisibility(), data);
    }
}
