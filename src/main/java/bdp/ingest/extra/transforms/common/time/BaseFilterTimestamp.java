/*
 * Decides whether an epoch-millisecond timestamp falls inside a configured window, and either
 * drops or raises an error for timestamps outside it. setConfig builds the window from optional
 * "not-before" and "not-after" ISO-8601 instants and chooses the action. apply then tests each
 * timestamp against that window.
 */
package bdp.ingest.extra.transforms.common.time;

import bdp.ingest.api.transform.FilterFunction;

import com.google.common.collect.Range;

import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.Map;

public abstract class BaseFilterTimestamp<T> implements FilterFunction<T> {
    public static final String ACTION_TAG = "action";
    public static final String NOT_BEFORE_TAG = "not-before";
    public static final String NOT_AFTER_TAG = "not-after";

    /**
     * Until configured, a timestamp outside the window raises an error rather than being dropped.
     */
    protected Action action = Action.ERROR_ACTION;
    protected Range<Instant> filterRange = Range.all();

    protected enum Action {
        DROP_EVENT_ACTION("drop-event"),
        ERROR_ACTION("raise-error");

        private final String value;

        Action(String text) {
            value = text;
        }

        public String getValue() {
            return value;
        }
        @Override
        public String toString() {
            return this.getValue();
        }

        /**
         * Matching ignores case, so "DROP-EVENT" selects DROP_EVENT_ACTION. Unknown text throws
         * IllegalArgumentException, which setConfig wraps as a configuration error.
         */
        public static Action fromString(String value) {
            for (Action v : values()) {
                if (v.value.equalsIgnoreCase(value)) {
                    return v;
                }
            }
            throw new IllegalArgumentException(String.format("Unrecognized value - %s", value));
        }
    }

    @Override
    public FilterFunction<T> setConfig(Map config) {
        try {
            if (config.containsKey(ACTION_TAG)) {
                action = Action.fromString(config.get(ACTION_TAG).toString());
            }

            // With no not-before, the window starts at the epoch, so any negative timestamp falls
            // outside it.
            Instant notBeforeInstant = config.containsKey(NOT_BEFORE_TAG)
                    ? Instant.parse(config.get(NOT_BEFORE_TAG).toString())
                    : Instant.EPOCH;

            Instant notAfterInstant = config.containsKey(NOT_AFTER_TAG)
                    ? Instant.parse(config.get(NOT_AFTER_TAG).toString())
                    : null;

            // When not-after is given, both ends are inclusive. A not-after earlier than
            // not-before makes Range.closed throw IllegalArgumentException, which is reported as
            // invalid configuration.
            filterRange = notAfterInstant != null
                    ? Range.closed(notBeforeInstant, notAfterInstant)
                    : Range.atLeast(notBeforeInstant);
        } catch (IllegalArgumentException | DateTimeParseException e) {
            throw new RuntimeException("Invalid configuration for " + this.getClass().getName(), e);
        }

        return this;
    }

    public boolean apply(long timestamp) {
        Instant instant = Instant.ofEpochMilli(timestamp);

        // Without not-after, timestamps later than the clock at call time are also rejected: now
        // plus one minute fails, while a window with an upper bound accepts anything up to that
        // bound. Returning false drops the event, and true keeps it.
        if (!filterRange.contains(instant) || (!filterRange.hasUpperBound() && instant.isAfter(Instant.now()))) {
            switch (action) {
                case DROP_EVENT_ACTION:
                    return false;

                case ERROR_ACTION:
                    throw new RuntimeException(String.format("Invalid timestamp encountered: %s", instant));

                default:
                    throw new IllegalStateException("Unsupported filter action encountered");
            }
        }
        return true;
    }
}
