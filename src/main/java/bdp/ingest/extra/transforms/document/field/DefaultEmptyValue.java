package bdp.ingest.extra.transforms.document.field;

import bdp.ingest.extra.transforms.common.field.BaseDefaultEmptyValue;
import bdp.ingest.transforms.common.DocumentUtilities;

import kronos.core.Document;

/**
 * Applies the configured default value update to every field value of the document.
 */
public class DefaultEmptyValue extends BaseDefaultEmptyValue<Document> {

    @Override
    public Document apply(Document document) {
        // Keeps identifier and visibility and replaces each value with updateValue(key, value).
        return new Document(
                document.identifier(),
                document.getVisibility(),
                DocumentUtilities.updateValues(document.getData(), this::updateValue)
        );
    }
}
