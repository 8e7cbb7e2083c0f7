/*
 * Rebuilds the document with the same index, visibility and id, or null if there is none. Its data
 * is rewritten by the inherited updateValue through DocumentUtilities.updateValues.
 */
package bdp.ingest.extra.transforms.elastic.field;

import bdp.ingest.api.model.ElasticDocument;
import bdp.ingest.extra.transforms.common.field.BaseDefaultEmptyValue;
import bdp.ingest.transforms.common.DocumentUtilities;

public class DefaultEmptyValue extends BaseDefaultEmptyValue<ElasticDocument>
{

    @Override
    public ElasticDocument apply(ElasticDocument document)
    {
        return new ElasticDocument(document.getIndex(), document.getId().orElse(null),
                document.getVisibility(), DocumentUtilities.updateValues(document.getData(), this::updateValue));
    }
}
