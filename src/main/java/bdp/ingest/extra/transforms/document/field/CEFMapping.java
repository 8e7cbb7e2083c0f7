/*
 * Works on a copy of the document's data. Each custom CEF key whose sibling label field exists has
 * its value copied under the label's text. Configured fields are then removed, judged by their
 * last path segment.
 */
package bdp.ingest.extra.transforms.document.field;

import bdp.ingest.extra.transforms.common.field.BaseCEFMapping;
import bdp.ingest.transforms.common.DocumentUtilities;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kronos.core.Document;

/**
 * Copies CEF custom key values to fields named by their labels, then drops the configured fields.
 *
 */
public class CEFMapping extends BaseCEFMapping<Document> {

    @Override
    public Document apply(Document document) {
        Map<String, ?> data = DocumentUtilities.copyData(document.getData());
        // Visiting the original while writing to the copy keeps newly added fields out of the
        // traversal.
        DocumentUtilities.visitAll(document.getData(), (k, v) -> enrich(k, v, data));
        return new Document(
                document.identifier(),
                document.getVisibility(),
                DocumentUtilities.removeFields(data, (k) -> dropField(k.substring(k.lastIndexOf(".")+1)))
        );
    }

    /**
     * If "cs1" counts as a custom key, a value at "cef.cs1" with "cef.cs1Label" holding "user" is
     * added at "cef.user". Only the first label is used, and a key with no label adds nothing. A
     * path without a dot gets an empty prefix.
     */
    private void enrich(String path, Object value, Map<String, ?> data) {
        String pathPrefix = path.substring(0, path.lastIndexOf(".")+1);
        String cefKey = path.substring(path.lastIndexOf(".")+1);
        if(isCustomKey(cefKey)) {
            String cefLabelPath = path + "Label";
            List<Object> labels = DocumentUtilities.getObjects(data, cefLabelPath);
            if (labels.size() > 0) {
                String newPath = pathPrefix + labels.get(0).toString();
                DocumentUtilities.addValues(data, newPath, Collections.singletonList(value));
            }
        }
    }
}
