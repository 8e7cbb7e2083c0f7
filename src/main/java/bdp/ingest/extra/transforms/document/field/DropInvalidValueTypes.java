package bdp.ingest.extra.transforms.document.field;

import bdp.ingest.extra.transforms.common.field.BaseDropInvalidValueTypes;
import bdp.ingest.transforms.common.DocumentUtilities;

import kronos.core.Document;

/**
 * This transform will remove values that are not valid for their field
 */
public class DropInvalidValueTypes extends BaseDropInvalidValueTypes<Document> {

    @Override
    public Document apply(Document document) {
        return new Document(
                document.identifier(),
                document.getVisibility(),
                DocumentUtilities.removeValues(document.getData(), (k,v) -> !isValid(k,v) )
        );
    }
}
