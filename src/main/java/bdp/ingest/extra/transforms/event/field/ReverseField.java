/*
 * setConfig requires both a separator and a source-to-target field map and throws if either is
 * absent. apply keeps the input fields and, for each String or URI value of a mapped field, adds
 * the reversed form to the target field with the same visibility.
 */
package bdp.ingest.extra.transforms.event.field;

import bdp.ingest.api.transform.MapFunction;
import bdp.ingest.transforms.common.TransformUtilities;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import kronos.core.Event;
import kronos.core.EventBuilder;
import kronos.core.Field;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

// Splits configured fields on the split string and adds the tokens in reverse order to the mapped target field.
public class ReverseField implements MapFunction<Event> {
    public static final String FIELDS_TAG = "fields";
    public static final String SPLIT_CHAR_TAG = "splitChar";

    /**
     * Maps a source field name to the field that receives the reversed value.
     */
    private Map<String,String> mapping = new HashMap<>();
    private String splitStr;

    @Override
    public MapFunction<Event> setConfig(Map config) {
        if(config.containsKey(SPLIT_CHAR_TAG)) {
            splitStr = config.get(SPLIT_CHAR_TAG).toString();
        } else {
            throw new RuntimeException(
                    String.format(
                            "%s configuration parameter is required for %s",
                            SPLIT_CHAR_TAG,
                            this.getClass().getName()
                    )
            );
        }

        if (config.containsKey(FIELDS_TAG)){
            mapping = TransformUtilities.convertMapSS((Map<String,String>)config.get(FIELDS_TAG));
        } else {
            throw new RuntimeException(
                    String.format(
                            "%s configuration parameter is required for %s",
                            FIELDS_TAG,
                            this.getClass().getName()
                    )
            );

        }

        return this;
    }

    @Override
    public Event apply(Event input) {
        EventBuilder builder = EventBuilder.create(input);
        for ( Map.Entry<String, String> entry : mapping.entrySet() ) {
            input.getFields(entry.getKey()).forEach(
                    field -> {
                        // Values of any other type are skipped, so a numeric value adds nothing.
                        if (field.getValue() instanceof String || (field.getValue() instanceof URI)) {
                            builder.withField(entry.getValue(), reverseString(field.getValue().toString()), field.getVisibility());
                        }
                    }
            );
        }

        return builder.build();
    }

    private String reverseString(String s) {
        // A value without the separator is returned as is, so it is still copied unchanged to the
        // target field.
        if ( s == null || !s.contains(splitStr) ) {
            return s;
        }
        // keep empty strings (missing data)
        String[] tokens = StringUtils.splitByWholeSeparatorPreserveAllTokens(s, splitStr);
        if(tokens.length > 0) {
            CollectionUtils.reverseArray(tokens);
            return StringUtils.join(tokens, splitStr);
        }
        return s;
    }
}
