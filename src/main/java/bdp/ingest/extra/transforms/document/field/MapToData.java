/*
 * Builds a new document from the identifier and visibility, whose data is whatever the base
 * class's extract returns for the original data.
 */
package bdp.ingest.extra.transforms.document.field;

import bdp.ingest.extra.transforms.common.field.BaseMapToData;

import kronos.core.Document;
import kronos.core.DocumentBuilder;

public class MapToData extends BaseMapToData<Document> {

    @Override
    public Document apply(Document document) {
        return DocumentBuilder.create(document.identifier())
                .withVisibility(document.getVisibility())
                .withData(extract(document.getData())).build();
    }
}
