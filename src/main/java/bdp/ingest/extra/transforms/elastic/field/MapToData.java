/*
 * Rebuilds the document with the same index, visibility and id, or null if there is none,
 * replacing its data with the map returned by the inherited extract.
 */
package bdp.ingest.extra.transforms.elastic.field;

import bdp.ingest.api.model.ElasticDocument;
import bdp.ingest.extra.transforms.common.field.BaseMapToData;

public class MapToData extends BaseMapToData<ElasticDocument>
{

    @Override
    public ElasticDocument apply(ElasticDocument elasticDocument)
    {
        return ElasticDocument.Builder.create(elasticDocument.getIndex())
                .withVisibility(elasticDocument.getVisibility())
                .withId(elasticDocument.getId().orElse(null))
                .withData(extract(elasticDocument.getData()))
                .build();
    }
}
