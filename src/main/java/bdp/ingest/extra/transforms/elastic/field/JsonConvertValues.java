/*
 * Rebuilds the document with the same index, visibility and id, or null if there is none, and with
 * data converted by the inherited JSON getConverted.
 */
package bdp.ingest.extra.transforms.elastic.field;

import bdp.ingest.api.model.ElasticDocument;
import bdp.ingest.extra.transforms.common.field.BaseJsonConvertValues;

public class JsonConvertValues extends BaseJsonConvertValues<ElasticDocument>
{
    @Override
    public ElasticDocument apply(ElasticDocument document)
    {
        return new ElasticDocument(document.getIndex(), document.getId().orElse(null),
                document.getVisibility(), getConverted(document.getData()));
    }
}
