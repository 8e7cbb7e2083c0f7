/*
 * Copies the last path component of configured fields into mapped target fields, optionally only
 * for certain event types. setConfig must run first: it reads the required source-to-target
 * mapping, the optional event types and the optional argument labels. For fields that have an
 * argument label, the text after the first space is split off into separate argument fields.
 */
package bdp.ingest.extra.transforms.event.field;

import bdp.ingest.api.transform.MapFunction;
import bdp.ingest.transforms.common.TransformUtilities;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kronos.core.Event;
import kronos.core.EventBuilder;
import kronos.core.Field;

public class ExtractFilename implements MapFunction<Event> {
    public static final String FIELDS_TAG = "fields";
    public static final String EVENT_TYPES_TAG = "event-types";
    public static final String FILE_ARGUMENTS_TAG = "file-argument-fields";

    /**
     * Maps a source field name to the target field that receives the filename.
     */
    private Map<String,String> mapping;
    /**
     * Maps a source field name to the label that receives each space-separated argument after the
     * filename.
     */
    private Map<String,String> fileArgumentsMapping;
    private Set<String> eventTypes;

    @Override
    public MapFunction<Event> setConfig(Map config) {
        if (config.containsKey(FILE_ARGUMENTS_TAG)) {
            fileArgumentsMapping = TransformUtilities.convertMapSS((Map<String,String>)config.get(FILE_ARGUMENTS_TAG));
        } else {
            fileArgumentsMapping = Collections.emptyMap();
        }

        if (config.containsKey(EVENT_TYPES_TAG)) {
            eventTypes = new HashSet<>(TransformUtilities.extractSingleOrCollection(config, EVENT_TYPES_TAG, this.getClass()));
        } else {
            eventTypes = Collections.emptySet();
        }

        if (config.containsKey(FIELDS_TAG)) {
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
    public Event apply(Event event) {
        // The event type is lowercased before the lookup, so configured types only match when
        // written in lower case. An empty set lets every event through.
        return (eventTypes.isEmpty() || eventTypes.contains(event.getType().toLowerCase())) ? buildEvent(event) : event;
    }

    private Event buildEvent(Event event) {
        // The builder is seeded from the input event, so extracted names are added and the source
        // paths stay.
        EventBuilder builder = EventBuilder.create(event);
        for ( Map.Entry<String,String> entry : mapping.entrySet() ) {
            event.getFields(entry.getKey()).forEach(
                    field -> extractFilename(builder, field)
            );
        }
        return builder.build();
    }

    private void extractFilename(EventBuilder builder, Field field) {
        String fieldVal = field.getValue().toString();
        // A leading slash selects splitting on slashes; anything else is split on backslashes, so
        // C:\tools\run.exe -v ends in the token "run.exe -v".
        String[] tokens = fieldVal.startsWith("/") ? fieldVal.split("/") : fieldVal.split("\\\\");
        // String.split drops trailing empty tokens: "/" alone yields no tokens and an empty name,
        // while "/var/log/" yields "log".
        String filename = tokens.length > 0 ? tokens[tokens.length-1] : "";

        String argLabel = fileArgumentsMapping.get(field.getKey());
        if ( argLabel != null ) {
            // For "run.exe  -v" the double space produces an empty token, which the loop skips.
            // The filename becomes "run.exe" and "-v" goes to the argument label.
            String[] fileArgs = filename.split(" ");
            filename = fileArgs[0];
            if ( fileArgs.length > 1 ) {
                for ( int i = 1; i < fileArgs.length; ++i ) {
                    if ( !fileArgs[i].equals("")) builder.withField(argLabel, fileArgs[i], field.getVisibility());
                }
            }
        }
        // An empty result is not written, so a path with no name adds nothing.
        if ( !filename.equals("") ) {
            builder.withField(mapping.get(field.getKey()), filename, field.getVisibility());
        }
    }
}
