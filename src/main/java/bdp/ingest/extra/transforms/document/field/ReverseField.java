/*
 * Reverses the order of the delimited parts of configured fields and writes the result to a mapped
 * target field, e.g. "a.b.c" split on "." becomes "c.b.a". setConfig reads the source-to-target
 * field map and the delimiter. apply works on a copy of the data and adds one reversed value to
 * the target for each leaf value at the source.
 */
package bdp.ingest.extra.transforms.document.field;

import bdp.ingest.api.transform.MapFunction;
import bdp.ingest.transforms.common.DocumentUtilities;
import bdp.ingest.transforms.common.TransformUtilities;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kronos.core.Document;
import kronos.core.DocumentBuilder;

public class ReverseField implements MapFunction<Document> {

    /**
     * Source path to target path.
     */
    private Map<String, String> fields;
    /**
     * Used as a regular expression when splitting and as literal text when joining.
     */
    private String splitChar;

    public static String FIELDS_KEY = "fields";
    public static String SPLIT_CHAR = "splitChar";

    @Override
    public MapFunction<Document> setConfig(Map config) {

        // Preconditions.checkState throws IllegalStateException when the key is absent.
        Preconditions.checkState(config.containsKey(FIELDS_KEY), "No fields to be added to events");
        fields = TransformUtilities.convertMapSS((Map) config.get(FIELDS_KEY));
        Preconditions.checkState(config.containsKey(SPLIT_CHAR), "No fields to be added to events");
        splitChar = (String) config.get(SPLIT_CHAR);
        return this;
    }

    @Override
    public Document apply(Document document) {

        // A null document or one without data is returned as is.
        if (document == null || document.getData() == null) return document;

        Map<String, ?> newData  = DocumentUtilities.copyData(document.getData());

        ArrayList<String> tokens = new ArrayList<>();

        /*
        escape the splitting value if it is a '.' so it is split on literally rather than as a regex.
         */
        String splitRegex = splitChar;
        // Only a delimiter that is exactly "." is escaped; any other delimiter goes to split as a
        // regular expression unchanged.
        if (splitChar.matches("\\.")) {

            splitRegex = "\\.";
        }

        // Add all configured fields.
        for (Map.Entry<String, String> entry : fields.entrySet()) {

            List<Object> values = DocumentUtilities.getLeafValues(document.getData(), entry.getKey());
            // Each leaf value is cast to String, so a non-string value throws ClassCastException.
            for (Object s : values) {
                // The token list is reused across values and must be emptied first.
                tokens.clear();
                // split the field into an array with splitChar as the splitter
                tokens.addAll(Arrays.asList(((String) s).split(splitRegex)));
                addReversedField(tokens, newData, entry.getValue());
            }
        }

        return DocumentBuilder.create(document).withData(newData).build();
    }

    private void addReversedField(ArrayList<String> tokens, Map<String, ?> newData, String targetField) {
        // String.split drops trailing empty strings, so "a.b." splits to [a, b] and joins back as
        // "b.a".
        Collections.reverse(tokens);
        String result = String.join(splitChar, tokens);
        Collection<Object> reversedValues = new LinkedList<>();
        reversedValues.add(result);
        // Adds one reversed value under the target; several source values give several target
        // values.
        DocumentUtilities.addValues(newData, targetField, reversedValues);
    }
}
