/*
 * Fills a missing label field from remembered state, which is the label values and file name of
 * the last labelled document this instance saw. Results therefore depend on call order. Documents
 * from a file must arrive in order, with a labelled one first.
 */
package bdp.ingest.extra.transforms.elastic.field;

import bdp.ingest.api.model.ElasticDocument;
import bdp.ingest.extra.transforms.common.field.BaseInsertMissingField;
import bdp.ingest.transforms.common.DocumentUtilities;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Fills a missing label field with the value of the most recent document
 * from the same file that had it. A document without the label and without
 * such a predecessor is rejected.
 */
public class InsertMissingField extends BaseInsertMissingField<ElasticDocument>
{
    /**
     * Empty until the first labelled document, so before that any unlabelled document is rejected.
     */
    private Collection<Object> previousField = new LinkedList<>();

    @Override
    @Nonnull
    public ElasticDocument apply(ElasticDocument document)
    {
        // One of the filename values is used. Having none throws, and so does a non-String value.
        Object nameObj = DocumentUtilities.getObjects(document.getData(), fileNameField).stream()
                .findAny()
                .orElseThrow(
                        () -> new IllegalStateException("No filename in document."));
        if (!(nameObj instanceof String)) {
            throw new IllegalStateException("Filename value not a string.");
        }
        String name = (String) nameObj;
        List<Object> objects = DocumentUtilities.getObjects(document.getData(), label);
        if (objects.isEmpty()) {
            // Fills the label only when a previous label exists and the file name equals the
            // stored one. Example: f/doc1 has label L, f/doc2 without a label gets L, and g/doc3
            // without a label throws.
            if (!previousField.isEmpty() && name.compareTo(fileName) == 0) {
                Map<String, ?> newData = DocumentUtilities.copyData(
                        document.getData());
                DocumentUtilities.addValues(newData, label, previousField);
                return ElasticDocument.Builder.create(document).withData(newData).build();
            } else {
                throw new IllegalStateException(
                        "First document in file missing field " + label);
            }
        } else {
            // A labelled document updates the remembered label and file, then passes through
            // unchanged.
            previousField = objects;
            fileName = name;
            return document;
        }
    }
}
