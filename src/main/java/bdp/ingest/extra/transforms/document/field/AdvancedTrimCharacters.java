/*
 * Binds the inherited character removal to Document, returning a new document that keeps the
 * identifier and visibility.
 */
package bdp.ingest.extra.transforms.document.field;

import bdp.ingest.extra.transforms.common.field.BaseAdvancedTrimCharacters;
import bdp.ingest.transforms.common.DocumentUtilities;

import kronos.core.Document;

/**
 * Applies the configured character removal to every field value of the document.
 */
public class AdvancedTrimCharacters extends BaseAdvancedTrimCharacters<Document> {

    @Override
    public Document apply(Document document) {
        // Each value goes through toString first, so numbers and other non-string values are
        // handed to removeChars as text.
        return new Document(
                document.identifier(),
                document.getVisibility(),
                DocumentUtilities.updateValues(document.getData(), (k, v) -> removeChars(k, v.toString()))
        );
    }
}
