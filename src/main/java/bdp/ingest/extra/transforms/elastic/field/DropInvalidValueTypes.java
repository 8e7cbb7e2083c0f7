/*
 * Rebuilds the document with the same index, id and visibility, removing every data entry for
 * which the inherited isValid test returns false.
 */
package bdp.ingest.extra.transforms.elastic.field;

import bdp.ingest.api.model.ElasticDocument;
import bdp.ingest.extra.transforms.common.field.BaseDropInvalidValueTypes;
import bdp.ingest.transforms.common.DocumentUtilities;

public class DropInvalidValueTypes extends
        BaseDropInvalidValueTypes<ElasticDocument>
{

    @Override
    public ElasticDocument apply(ElasticDocument document)
    {
        return new ElasticDocument(document.getIndex(), document.getId().orElse(null),
                document.getVisibility(), DocumentUtilities.removeValues(document.getData(), (k, v) -> !isValid(k, v)));
    }
}
