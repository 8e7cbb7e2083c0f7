/*
 * Applies the inherited applyFlatten to a copy of the document's data once for each configured
 * array key. It then returns a document with the original type, id, timestamp and visibility.
 */
package bdp.ingest.extra.transforms.document.field;

import bdp.ingest.extra.transforms.common.field.BaseCustomKVPArrayExtraction;
import bdp.ingest.transforms.common.DocumentUtilities;

import java.util.Map;

import kronos.core.Document;

public class CustomKVPArrayExtraction extends BaseCustomKVPArrayExtraction<Document>{

    @Override
    public Document apply(Document document) {

        Map<String,?> data = DocumentUtilities.copyData(document.getData());

        // The result of applyFlatten is not used, so any change happens inside data, and the input
        // document stays unchanged.
        mappings.keySet().forEach(arrayKey -> applyFlatten(arrayKey, data));

        return new Document(
                document.getType(),
                document.getId(),
                document.getTimestamp(),
                document.getVisibility(),
                data
        );
    }
}
