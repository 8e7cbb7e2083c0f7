/*
 * Fills a missing labelled field with the values from the most recent document that had it,
 * provided both documents name the same file. The remembered values and file name live in the
 * instance, so documents of one file must pass through the same instance in order. The first
 * document of each file must carry the field.
 */
package bdp.ingest.extra.transforms.document.field;

import bdp.ingest.extra.transforms.common.field.BaseInsertMissingField;
import bdp.ingest.transforms.common.DocumentUtilities;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import kronos.core.Document;
import kronos.core.DocumentBuilder;

public class InsertMissingField extends BaseInsertMissingField<Document> {

    /**
     * Values of the label field from the last document that had it; stays empty until such a
     * document arrives.
     */
    private Collection<Object> previousField = new LinkedList<>();

    @Nonnull
    @Override
    public Document apply(Document document) {

        // Name of the file the document came from.
        Object nameObj = DocumentUtilities.getObjects(document.getData(), fileNameField).stream().findAny().orElseThrow(() ->
                new IllegalStateException("No filename in document."));

        // Only one value of the filename field is used, and it must be a String or the document is
        // rejected.
        if (!(nameObj instanceof String)) {
            throw new IllegalStateException("Filename value not a string.");
        }

        String name = (String) nameObj;
        List<Object> objects = DocumentUtilities.getObjects(document.getData(), label);

        // Document is missing the labelled field
        if (objects.isEmpty()) {

            // Field is missing and we have a previous field store and they are in the same file
            if (!previousField.isEmpty() && name.compareTo(fileName) == 0) {

                // The data is copied so the incoming document is left unchanged.
                Map<String, ?> newData = DocumentUtilities.copyData(document.getData());

                DocumentUtilities.addValues(newData, label, previousField);

                return DocumentBuilder.create(document).withData(newData).build();

            } else {
                // Also reached when a document lacking the field comes from a different file than
                // the remembered one, or when nothing has been remembered yet.
                throw new IllegalStateException("First document in file missing field " + label);
            }
        } else {
            // A document that has the field replaces the remembered values and file name and is
            // passed on unchanged.
            previousField = objects;
            fileName = name;
        }

        return document;

    }

}
