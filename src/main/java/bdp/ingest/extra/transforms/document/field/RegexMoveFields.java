/*
 * Copies or moves fields whose key matches a configured regular expression to a new key. The new
 * key is formed by replacing the matches with the configured replacement. setConfig must run
 * before apply. apply first collects old-to-new key pairs over every visited key, then copies the
 * values from the original data to the new keys, and in move mode finally removes the old keys.
 */
package bdp.ingest.extra.transforms.document.field;

import bdp.ingest.api.transform.MapFunction;
import bdp.ingest.transforms.common.DocumentUtilities;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import kronos.core.Document;
import kronos.core.DocumentBuilder;

public class RegexMoveFields implements MapFunction<Document> {

    public static final String FIELD_KEY = "fields";
    public static final String MODE_KEY = "mode";

    /**
     * Maps each compiled pattern to its replacement text; HashMap order decides which pattern is
     * tried first.
     */
    Map<Pattern, String> fields;
    String mode = "move";

    @Override
    public MapFunction<Document> setConfig(Map map) {

        // Fails when the fields entry is absent or is not a Map.
        if (!map.containsKey(FIELD_KEY) || !(map.get(FIELD_KEY) instanceof Map)) {

            throw new RuntimeException("Missing configuration for fields");

        } else {

            fields = new HashMap<>();

            // Each key is compiled as a regular expression, so a malformed key makes
            // Pattern.compile throw here.
            for (Map.Entry<String, String> field : ((Map<String, String>)map.get(FIELD_KEY)).entrySet()) {
                fields.put(Pattern.compile(field.getKey()), field.getValue());
            }

            if(map.containsKey(MODE_KEY)) {
                // The mode is checked ignoring case and stored as given; apply also compares it
                // ignoring case.
                if(!(map.get(MODE_KEY).toString().equalsIgnoreCase("copy")
                || map.get(MODE_KEY).toString().equalsIgnoreCase("move"))){
                    throw new RuntimeException("Invalid configuration for mode expected either move or copy.");
                } else {
                    mode = map.get(MODE_KEY).toString();
                }
            }
        }
        return this;
    }

    @Override
    public Document apply(Document document) {

        Map<String, ?> updatedData = DocumentUtilities.copyData(document.getData());

        Map<String,String> paths = new HashMap<>();

        DocumentUtilities.visitAll(document.getData(), (key, value) -> {

            // When several patterns match one key, the last one tried overwrites the earlier
            // entry, so the winner depends on HashMap iteration order.
            for (Pattern nextRegex : fields.keySet()) {
                if (nextRegex.matcher(key).find()) {
                    // Every match is replaced, e.g. pattern "^src_" with "dst_" turns "src_ip"
                    // into "dst_ip"; the replacement may use group references such as "$1".
                    paths.put(key, key.replaceAll(nextRegex.toString(), fields.get(nextRegex)));
                }
            }
        });

        for (Map.Entry<String, String> entry : paths.entrySet()) {
            // Values are read from the original data, so a newly created key is never itself
            // renamed again in the same call.
            DocumentUtilities.addValues(updatedData, entry.getValue(), DocumentUtilities.getObjects(document.getData(), entry.getKey()));
        }

        if(mode.equalsIgnoreCase("move")) {
            // Removal runs after all copies, so the old values have already been read.
            updatedData = DocumentUtilities.removeFields(updatedData, paths::containsKey);
        }

        DocumentBuilder builder = DocumentBuilder.create(document.identifier());

        builder.withVisibility(document.getVisibility());
        builder.withData(updatedData);

        return builder.build();

    }

}
