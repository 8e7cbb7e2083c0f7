/*
 * Builds a new document from the identifier and visibility, with its data replaced by the base
 * class's getConverted result.
 */
package bdp.ingest.extra.transforms.document.field;

import bdp.ingest.extra.transforms.common.field.BaseInterpretedConvertValues;

import kronos.core.Document;
import kronos.core.DocumentBuilder;

public class InterpretedConvertValues extends BaseInterpretedConvertValues<Document> {

    @Override
    public Document apply(Document document) {
        // Only the identifier and visibility are handed to the builder alongside the converted
        // data.
        return DocumentBuilder.create(document.identifier())
                .withVisibility(document.getVisibility())
                .withData(getConverted(document.getData())).build();
    }

}
