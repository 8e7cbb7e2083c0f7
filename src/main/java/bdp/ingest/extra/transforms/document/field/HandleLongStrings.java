/*
 * Rebuilds the document's data from scratch while visiting every value. Each value that
 * isLongString flags is replaced by the key/value pairs that handleLongString returns, and every
 * other value is copied under its own key.
 */
package bdp.ingest.extra.transforms.document.field;

import bdp.ingest.extra.transforms.common.field.BaseHandleStrings;
import bdp.ingest.transforms.common.DocumentUtilities;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kronos.core.Document;

public class HandleLongStrings extends BaseHandleStrings<Document> {

    @Override
    public Document apply(Document document) {
        // Starts empty rather than as a copy, so only what the visitor adds below reaches the
        // output.
        final Map<String, ?> data = new HashMap<>();
        DocumentUtilities.visitAll(document.getData(), (k, v) -> {

            // Replace the long string with the fields produced by the handler

            if (isLongString(v)) {

                // The handler also gets the document's visibility, type and timestamp; the long
                // value itself survives only if the returned map contains it.
                Map<String, String> handledMap = handleLongString(k, v.toString(), document.getVisibility(), document.getType(), document.getTimestamp());
                for (Map.Entry<String, String> entry : handledMap.entrySet()) {
                    DocumentUtilities.addValues(data, entry.getKey(), Collections.singletonList(entry.getValue()));
                }


            } else {

                // Copy the field over if its not a long field
                DocumentUtilities.addValues(data, k, Collections.singletonList(v));
            }
        });

        // The new document carries the identifier, visibility and rebuilt data.
        return new Document(document.identifier(), document.getVisibility(), data);

    }

}
