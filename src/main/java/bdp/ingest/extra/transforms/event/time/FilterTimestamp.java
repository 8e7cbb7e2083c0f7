package bdp.ingest.extra.transforms.event.time;

import bdp.ingest.extra.transforms.common.time.BaseFilterTimestamp;

import kronos.core.Event;

/**
 * <p>
 *  Filters based on the Event timestamp.
 * </p>
 *
 * @see BaseFilterTimestamp Config options for setting time boundaries.
 */
public class FilterTimestamp extends BaseFilterTimestamp<Event>
{
    /**
     * <p>
     *  Determine if the timestamp of the event is within the desired boundary.
     * </p>
     *
     * @param event
     *  Event being checked against settings.
     *
     * @return
     *  True if event timestamp is within the desired boundaries, else false.
     */
    @Override
    public boolean apply(final Event event)
    {
        // Only the event timestamp is tested; boundaries come from the base class configuration.
        return super.apply(event.getTimestamp());
    }
}
