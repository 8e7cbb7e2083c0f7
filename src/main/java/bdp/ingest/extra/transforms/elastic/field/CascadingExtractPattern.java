/*
 * Applies each configured chain of extractors to the leaf values at its input path. The extracted
 * values are added to a copy of the data, and a new document is returned with the same index, id
 * and visibility.
 */
package bdp.ingest.extra.transforms.elastic.field;

import bdp.ingest.api.model.ElasticDocument;
import bdp.ingest.extra.transforms.common.field.BaseCascadingExtractPattern;
import bdp.ingest.transforms.common.DocumentUtilities;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Extract a secondary field from a message, primary field to secondary field mappings can cascade.
 */
public class CascadingExtractPattern extends
        BaseCascadingExtractPattern<ElasticDocument>
{
    @Override
    public ElasticDocument apply(ElasticDocument document)
    {
        Map<String, ?> originalData = document.getData();
        // Inputs are always read from originalData, while results go into the copy. Values that
        // one mapping adds are therefore not read as input by later mappings in the same call.
        Map<String, ?> data = DocumentUtilities.copyData(originalData);
        for (Pair<String, List<Extractor>> cascadingExtractor : cascadingExtractorMappings) {
            String inputPath = cascadingExtractor.getKey();
            List<Object> objects = DocumentUtilities.getLeafValues(originalData, inputPath);
            // Input paths without values are skipped rather than passed to extract.
            if (!objects.isEmpty()) {
                extract(inputPath, objects, cascadingExtractor.getValue(),
                        (path, value) -> DocumentUtilities.addValues(data, path, Collections.singleton(value)));
            }
        }
        // An absent id is passed on as null.
        return new ElasticDocument(document.getIndex(), document.getId().orElse(
                null), document.getVisibility(), data);
    }
}
