/*
 * Base for the padding transforms: setConfig reads which fields to pad, the pad character and the
 * target length. apply rebuilds the event, running the subclass's pad over the text of each
 * configured field. Other fields pass through unchanged, and type, id and timestamp are kept.
 */
package bdp.ingest.extra.transforms.event.field;

import bdp.ingest.api.transform.MapFunction;

import com.google.common.collect.Collections2;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;

import kronos.core.Event;
import kronos.core.Field;

public abstract class Pad implements MapFunction<Event> {
    public static String CHARACTER_TAG = "character";
    public static String LENGTH_TAG = "length";
    public static String FIELDS_TAG = "fields";

    /**
     * These are only defaults; setConfig either overwrites both or throws.
     */
    protected char character = ' ';
    protected int length = 0;
    protected Collection<String> fields;

    @Override
    public MapFunction<Event> setConfig(final Map config) {
        if (!config.containsKey(FIELDS_TAG)) {
            throw new RuntimeException(FIELDS_TAG + " not configured for " + this.getClass().getName());
        }

        Object fieldObject = config.get(FIELDS_TAG);
        if ( fieldObject instanceof Collection ) {
            // Both a single value and a collection are accepted. Collections2.transform returns a
            // lazy view, so each contains call converts the configured elements with toString.
            fields = Collections2.transform((Collection) fieldObject, Object::toString);
        } else {
            fields = Collections.singleton(fieldObject.toString());
        }

        if (config.containsKey(CHARACTER_TAG) && config.containsKey(LENGTH_TAG)) {
            // Only the first character of the configured string is used. An empty string makes
            // charAt throw, and a non-numeric length makes parseInt throw.
            character = config.get(CHARACTER_TAG).toString().charAt(0);
            length = Integer.parseInt(config.get(LENGTH_TAG).toString());
        } else {
            throw new RuntimeException("'" + CHARACTER_TAG + "' and '" + LENGTH_TAG + "' must be configured for " +
                    this.getClass().getName());
        }

        return this;
    }

    @Override
    public Event apply(final Event event) {
        return new Event(event.getType(), event.getId(), event.getTimestamp(),
                event
                        .getFields().stream()
                        .map(input -> {
                            if ( fields.contains(input.getKey()) ) {
                                // Non-string values are padded through toString, so the field's
                                // value becomes a String.
                                return new Field(input.getKey(), pad(input.getValue().toString()), input.getVisibility());
                            } else {
                                return input;
                            }

                        })
                        .collect(Collectors.toList())
        );
    }

    /**
     * Returns the padded text; the input comes from toString and is what gets padded.
     */
    protected abstract String pad(final String input);
}
