package bdp.ingest.extra.transforms.event.time;

import bdp.ingest.api.transform.MapFunction;
import bdp.visibility.VisibilityCombiner;

import java.time.Instant;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import kronos.core.Event;
import kronos.core.EventBuilder;
import kronos.core.Field;

/**
 * <p>
 * Adds the system current time to the events.  Useful for adding another date field to time and work on relative to that
 * time.
 * </p>
 * <p>
 *     <ul>
 *         <li>label: The name of the field to insert.</li>
 *         <li>visibility: Optional visibility marker.</li>
 *     </ul>
 * </p>
 */
public class InsertCurrentTime implements MapFunction<Event>
{
    public static final String LABEL_TAG = "label";
    public static final String VIZ_LABEL_TAG = "visibility";

    static final VisibilityCombiner OR_COMBINER = VisibilityCombiner.withOr();

    private String label;
    private Optional<String> viz = Optional.empty();

    /**
     * <p>
     * Sets configuration options see {@link InsertCurrentTime}.
     * </p>
     *
     * @param map
     *         Config map.
     * @return Self.
     */
    @Override
    @SuppressWarnings("unchecked")
    public MapFunction<Event> setConfig(
            final Map map
    )
    {
        // The label is required, so a missing tag fails at configuration time rather than on the
        // first event.
        if (!map.containsKey(LABEL_TAG))
            throw new IllegalStateException("Label Missing From Config (" + LABEL_TAG + ")");
        label = (String) map.get(LABEL_TAG);
        // Visibility is optional. When it is absent, apply derives one from each event.
        viz = Optional.ofNullable((String) map.get(VIZ_LABEL_TAG));
        return this;
    }

    /**
     * <p>
     * Inserts the field appropriately, will perform final visibility combinations.
     * </p>
     *
     * @param event
     *         Event to be modified.
     * @return Updated event.
     */
    @Override
    @Nonnull
    public Event apply(
            final Event event
    )
    {
        // A configured visibility takes precedence. Otherwise the distinct visibilities of the
        // existing fields are merged with the OR combiner.
        final String visibility =
                viz.orElse(
                        OR_COMBINER.combine(
                                event.getFields().stream()
                                .map(Field::getVisibility)
                                .collect(Collectors.toSet())));
        // The value is an Instant taken when apply runs, so processing the same event twice gives
        // different values.
        return EventBuilder.create(event)
                    .withField(label, Instant.now(), visibility)
                .build();
    }
}
