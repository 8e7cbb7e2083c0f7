/*
 * Extracts named fields from the text of each leaf value found at the configured target path and
 * adds them to a copy of the document's data. The original target values stay in place alongside
 * the extracted ones.
 */
package bdp.ingest.extra.transforms.document.field;

import bdp.ingest.extra.transforms.common.field.BaseGrokExtractFields;
import bdp.ingest.transforms.common.DocumentUtilities;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kronos.core.Document;

public class GrokExtractFields extends BaseGrokExtractFields<Document> {

    @Override
    public Document apply(Document document) {

        Map<String, ?> data = DocumentUtilities.copyData(document.getData());
        // Keeps the target up to and including its last dot, so "a.b.c" gives "a.b." and extracted
        // names land beside the target; a target with no dot gives "" because lastIndexOf returns
        // -1.
        String path = target.substring(0, target.lastIndexOf(".") + 1);

        // With prepend set, names hang off the target itself, e.g. "a.b.c_" + name, so they cannot
        // collide with sibling fields.
        String prefix = prepend ? target + "_" : path;

        List<Object> fields = DocumentUtilities.getLeafValues(document.getData(), target);
        for (Object field : fields) {

            // extract the field returns a map of the field names to values.
            extract(field.toString())
                    .forEach((k, v) -> DocumentUtilities.addValues(data, prefix + k, Collections.singletonList(v)));
        }

        return new Document(document.identifier(), document.getVisibility(), data);
    }

}
