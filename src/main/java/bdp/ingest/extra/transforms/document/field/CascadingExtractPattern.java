/*
 * Runs each configured input path's list of extractors over that path's leaf values. Every
 * extracted path and value is added to a copy of the data, and the document is then rebuilt from
 * its identifier and visibility.
 */
package bdp.ingest.extra.transforms.document.field;

import bdp.ingest.extra.transforms.common.field.BaseCascadingExtractPattern;
import bdp.ingest.transforms.common.DocumentUtilities;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kronos.core.Document;
import kronos.core.DocumentBuilder;

import org.apache.commons.lang3.tuple.Pair;

/**
 * This transform will cascade through a series of regular expressions, with named capture groups, and extract information
 */
public class CascadingExtractPattern extends BaseCascadingExtractPattern<Document> {

    @Override
    public Document apply(Document document) {
        Map<String, ?> originalData = document.getData();
        Map<String, ?> data = DocumentUtilities.copyData(originalData);
        for(Pair<String, List<Extractor>> cascadingExtractor : cascadingExtractorMappings) {
            String inputPath = cascadingExtractor.getKey();
            // Inputs are read from the original data, so values added for one input path never
            // feed another.
            List<Object> objects = DocumentUtilities.getLeafValues(originalData, inputPath);
            // A path with no values is skipped rather than passed to extract as an empty list.
            if (!objects.isEmpty()) {
                extract(inputPath, objects, cascadingExtractor.getValue(), (path, value) -> DocumentUtilities.addValues(data, path, Collections.singleton(value)));
            }
        }
        return DocumentBuilder.create(document.identifier())
                .withVisibility(document.getVisibility())
                .withData(data)
                .build();
    }
}
