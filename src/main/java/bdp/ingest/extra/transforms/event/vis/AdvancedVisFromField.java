/*
 * Gives every field of an event one visibility expression, built from the configured includes
 * followed by the values of a chosen field, each case-adjusted and joined by an AND or OR
 * combiner. setConfig sets the case, operator and includes before passing the map on to the
 * superclass. setFromField then calls getVisibility, which concatenates includes and field values,
 * applies changeCase and hands the result to the combiner. Enum tags are parsed
 * case-insensitively, with UPPER and AND as defaults.
 */
package bdp.ingest.extra.transforms.event.vis;

import bdp.ingest.api.transform.MapFunction;
import bdp.ingest.transforms.common.TransformUtilities;
import bdp.ingest.transforms.event.EventFieldSetter;
import bdp.visibility.VisibilityCombiner;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kronos.core.Event;
import kronos.core.EventBuilder;

public class AdvancedVisFromField extends EventFieldSetter {

    public static enum Operator {
        AND,
        OR
    }

    public static enum Case {
        UPPER,
        LOWER,
        RETAIN
    }

    /** {@link Case#UPPER}. */
    public static final Case DEFAULT_CASE = Case.UPPER;

    /** {@link Operator#AND}. */
    public static final Operator DEFAULT_OPERATOR = Operator.AND;

    /** Configuration tag for enum {@link Operator}. */
    public static final String OPERATOR_TAG = "operator";

    /**
     * Configuration tag for a string or a list of strings.
     * These includes shall appear in the visibility statement of all events
     * after the field specified in {@link EventFieldSetter} has been applied.
     */
    public static final String INCLUDE_TAG = "include";

    /** Configuration tag for enum {@link Case}. */
    public static final String CASE_TAG = "case";

    /**
     * The two combiners are shared static instances; setConfig only selects one.
     */
    private static final VisibilityCombiner AND_COMBINER = VisibilityCombiner.withAnd();

    private static final VisibilityCombiner OR_COMBINER = VisibilityCombiner.withOr();

    private VisibilityCombiner combiner = AND_COMBINER;

    private Case outputCase = DEFAULT_CASE;

    /**
     * Insertion-ordered, so includes keep their configured order and duplicates collapse; repeated
     * setConfig calls add to this set rather than replace it.
     */
    private LinkedHashSet<String> includes = new LinkedHashSet<>();

    @Override
    public MapFunction<Event> setConfig(Map config) {

        // A missing tag resets the case to the default on every setConfig call.
        this.outputCase = parseEnum(config, CASE_TAG, Case.class, DEFAULT_CASE);

        final Operator operator = parseEnum(config, OPERATOR_TAG, Operator.class, DEFAULT_OPERATOR);
        switch (operator) {
            case AND:
                this.combiner = AND_COMBINER;
                break;
            case OR:
                this.combiner = OR_COMBINER;
                break;
            // Not reachable with the two current constants; it guards against constants added
            // later.
            default:
                throw new IllegalStateException("Unknown/unsupported combination operator: " + operator);
        }

        if (config.containsKey(INCLUDE_TAG)) {
            includes.addAll(TransformUtilities.extractSingleOrCollection(config, INCLUDE_TAG, getClass()));
        }

        return super.setConfig(config);
    }

    @Override
    protected Event setFromField(Event event, String fieldName) {
        String visibility = getVisibility(event, fieldName);
        // Every field, including the source field, is re-added with the computed visibility in
        // place of the one it had.
        EventBuilder builder = EventBuilder.create(event.identifier());
        event.getFields().forEach(field -> builder.withField(field.getKey(), field.getValue(), visibility));
        return builder.build();
    }

    private <T extends Enum<T>> T parseEnum(Map<String, Object> config, String tag, Class<T> type, T defaultValue) {
        // The default constant's toString is its name, so the fallback parses back to itself;
        // upper-casing lets "or" or "Or" select OR.
        final Object raw = config.getOrDefault(tag, defaultValue);
        final String value = raw.toString().toUpperCase();
        try {
            return Enum.valueOf(type, value);
        } catch (IllegalArgumentException e) {
            // The valid names are listed sorted, so for Case the message ends with "LOWER, RETAIN,
            // UPPER".
            String msg = String.format(
                    "Invalid value for configuration tag '%s': '%s' (must be one of the following: %s)",
                    tag,
                    value,
                    Arrays.stream(type.getEnumConstants())
                            .map(Objects::toString)
                            .sorted()
                            .collect(Collectors.joining(", ")));
            throw new IllegalArgumentException(msg, e);
        }
    }

    private String getVisibility(Event event, String fieldName) {
        // Uses every value of the field, not just the first.
        Stream<String> fromField = event.getFields(fieldName).stream()
                .map(field -> TransformUtilities.valueAsString(field.getValue()));
        // Includes come before field values, and case applies to both: with include "admin", field
        // value "ops" and UPPER, the combiner receives "ADMIN" then "OPS".
        Stream<String> stream = Stream.concat(includes.stream(), fromField).map(this::changeCase);
        // The Iterable made from stream::iterator can be iterated only once, because it consumes
        // the stream.
        return combiner.combine(stream::iterator);
    }

    /**
     * Each string is converted with the default locale.
     */
    private String changeCase(String original) {
        switch (outputCase) {
            case UPPER:
                return original.toUpperCase();
            case LOWER:
                return original.toLowerCase();
            case RETAIN:
                return original;
            default:
                throw new IllegalStateException("Unknown/unsupported output case: " + outputCase);
        }
    }
}
