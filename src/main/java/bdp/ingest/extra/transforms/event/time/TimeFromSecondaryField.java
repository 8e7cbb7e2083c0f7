package bdp.ingest.extra.transforms.event.time;

import bdp.ingest.extra.transforms.common.time.BaseTimeFromSecondaryField;

import com.google.common.collect.Iterables;

import java.time.Instant;
import java.util.Date;

import kronos.core.Event;
import kronos.core.Field;

/**
 * <p>
 *  Pulls out the configured field from the event and applies it to the event for sorting.
 * </p>
 *
 * <p>
 *  This function does NOT modify the event contents, only where it belongs on the list of events.
 * </p>
 */
public class TimeFromSecondaryField extends BaseTimeFromSecondaryField<Event>
{
    /**
     * <p>
     *  Grabs the timestamp from the field in the event and creates a new event with that timestamp.
     * </p>
     *
     * @param event
     *  Event to get the timestamp (secondary) from.
     *
     * @return
     *  Event based on new timestamp.
     */
    @Override
    public Event apply(final Event event)
    {
        // The event type is lower-cased before it is looked up.
        if (eventTypes.contains(event.getType().toLowerCase()))
        {
            // Only the first field with the configured name is used. With no such field, the event
            // is returned unchanged.
            final Field customTime = Iterables.getFirst(event.getFields(timestampField), null);

            if (customTime != null)
            {
                // Date, Instant and Long values are read as epoch milliseconds. A zero value, or
                // any other type, keeps the original timestamp.
                if ((customTime.getValue() instanceof Date) && (((Date)customTime.getValue()).getTime() != 0))
                        return new Event(event.getType(), event.getId(), ((Date) customTime.getValue()).getTime(), event.getFields());
                else if ((customTime.getValue() instanceof Instant) && (((Instant)customTime.getValue()).toEpochMilli() != 0L))
                    return new Event(event.getType(), event.getId(), ((Instant)customTime.getValue()).toEpochMilli(), event.getFields());
                else if ((customTime.getValue() instanceof Long) && ((Long) customTime.getValue() != 0L))
                    return new Event(event.getType(), event.getId(), ((Long)customTime.getValue()), event.getFields());
            }
        }
        return event;
    }

}
