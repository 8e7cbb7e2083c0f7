/*
 * Returns a new document with the same identifier and visibility, and every value passed through
 * the base class's trimValue.
 */
package bdp.ingest.extra.transforms.document.field;

import bdp.ingest.extra.transforms.common.field.BaseTrimCharacters;
import bdp.ingest.transforms.common.DocumentUtilities;

import kronos.core.Document;

public class TrimCharacters extends BaseTrimCharacters<Document> {

    @Override
    public Document apply(Document document) {
        return new Document(document.identifier(), document.getVisibility(),
                DocumentUtilities.updateValues(document.getData(), this::trimValue));
    }
}
