/*
 * Builds events from subsets of a source event's fields for the inherited split routine; apply
 * passes the event's own type, and build copies only the listed fields while keeping the id and
 * timestamp.
 */
package bdp.ingest.extra.transforms.event.field;

import bdp.ingest.extra.transforms.common.field.BaseSplit;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import kronos.core.Event;
import kronos.core.Field;

public class Split extends BaseSplit<Event>
{
	@Override
	public Iterable<Event> apply(Event event)
	{
		return split(event, event.getType());
	}

	@Override
	protected Optional<Event> build(final Event event, final String newType, final List<String> fields)
	{
		List<Field> newFields = event.getFields().stream()
				.filter(field -> fields.contains(field.getKey()))
				.collect(Collectors.toList());

		// Unless ignoreError is set, any listed key missing from the event throws; when no listed
		// field is found, no event is produced.
		if (!ignoreError && newFields.size() < fields.size())
			throw new RuntimeException("Unable to map all fields, found = " + newFields + ", expected = " + fields);

		if (newFields.size() > 0)
			return Optional.of(new Event(newType, event.getId(), event.getTimestamp(), newFields));
		else
			return Optional.empty();
	}
}
