package bdp.ingest.extra.transforms.event.time;

import bdp.ingest.api.transform.MapFunction;

import java.util.Map;

import kronos.core.Event;
import kronos.core.EventBuilder;

/**
 * Transform that can be used to fix up time drift in logs within the given configured time window.
 * Configurable parameters are: <ol>
 *   <li>start time (lower time boundary)</li>
 *   <li>end time (upper time boundary)</li>
 *   <li>correction offset (ms). This is added to the original timestamp</li>
 * </ol>
 * All events, with a starting timestamp between [start, end] boundaries, the corrected timestamp is
 * computed as: originalTimestamp + correctionOffset.
 *
 * NOTE: the timestamps must be specified in milliseconds since epoch.
 */
public class TimestampCorrection implements MapFunction<Event>
{
    public static final String START_TIME_TAG = "start-time";
    public static final String END_TIME_TAG = "end-time";
    public static final String CORRECTION_OFFSET_TAG = "correction-offset";

    /**
     * These stay null until setConfig runs. apply unboxes them, so it needs a configured instance.
     */
    private Long correctionOffset = null;
    private Long startTime = null;
    private Long endTime = null;

    @Override
    @SuppressWarnings("unchecked")
    public MapFunction<Event> setConfig(
            Map config
    )
    {
        try
        {
            // All three tags are required. A missing tag throws NullPointerException and a
            // non-numeric value throws NumberFormatException; both are wrapped below.
            startTime = Long.parseLong(config.get(START_TIME_TAG).toString());
            endTime = Long.parseLong(config.get(END_TIME_TAG).toString());
            correctionOffset = Long.parseLong(config.get(CORRECTION_OFFSET_TAG).toString());
            // The window must not be empty: start must be strictly less than end.
            if (startTime >= endTime)
                throw new IllegalArgumentException(String.format("%s cannot be greater than or equal to %s", START_TIME_TAG, END_TIME_TAG));
            if (correctionOffset == 0)
                throw new IllegalArgumentException("Need a non-zero correction offset");
        }
        catch (NullPointerException | IllegalArgumentException e)
        {
            // Missing, malformed or inconsistent values all surface as one exception naming this
            // class.
            throw new RuntimeException("Invalid configuration for " + this.getClass().getName(), e);
        }

        return this;
    }

    @Override
    public Event apply(
            Event input
    )
    {
        // Both bounds are inclusive. For example, with start 1000, end 2000 and offset -500, an
        // event at 2000 moves to 1500. Events outside the window are returned as the same object.
        return (input.getTimestamp() >= startTime && input.getTimestamp() <= endTime)?
                EventBuilder.create(input)
                    .withTimestamp(input.getTimestamp() + correctionOffset)
                    .build():
                input;
    }
}
