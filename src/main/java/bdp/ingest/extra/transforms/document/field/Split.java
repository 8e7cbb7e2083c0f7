/*
 * Splits one document into several through the base class's split, using the document's type.
 * build assembles each piece from only the listed field paths. Each piece gets the new type and
 * keeps the original id, timestamp and visibility.
 */
package bdp.ingest.extra.transforms.document.field;

import bdp.ingest.extra.transforms.common.field.BaseSplit;
import bdp.ingest.transforms.common.DocumentUtilities;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kronos.core.Document;

public class Split extends BaseSplit<Document> {

    @Override
    public Iterable<Document> apply(Document document) {

        return split(document, document.getType());
    }

    @Override
    protected Optional<Document> build(Document document, String newType, List<String> fields) {

        Map<String, ?> newData = new HashMap<>();

        for (String path : fields) {

            // A path may yield several objects, and all of them are carried across.
            List<Object> objects = DocumentUtilities.getObjects(document.getData(), path);

            if (objects.size() > 0) {

                DocumentUtilities.addValues(newData, path, objects);

            } else {

                // A listed path with no objects aborts the whole document unless ignoreError is
                // set.
                if (!ignoreError) {
                    throw new RuntimeException("Unable to map object at " + path);
                }

            }
        }

        // When none of the paths yielded anything, no document is produced instead of an empty
        // one.
        if (newData.size() > 0) {

            return Optional.of(new Document(newType, document.getId(), document.getTimestamp(), document.getVisibility(), newData));

        } else {

            return Optional.empty();
        }
    }
}
