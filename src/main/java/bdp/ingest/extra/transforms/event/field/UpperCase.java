/*
 * Rebuilds each event with every field key upper-cased, keeping values and visibilities;
 * configuration is ignored, and keys that differ only in case end up with the same name.
 */
package bdp.ingest.extra.transforms.event.field;

import bdp.ingest.api.transform.MapFunction;

import java.util.Map;

import kronos.core.Event;
import kronos.core.EventBuilder;
import kronos.core.Field;

public class UpperCase implements MapFunction<Event>
{
	@Override
	public MapFunction<Event> setConfig(Map config)
	{
		return this;
	}

	@Override
	public Event apply(Event event)
	{
		EventBuilder builder = EventBuilder.create(event.identifier());
		event.getFields()
				.forEach(field -> builder.withField(field.getKey().toUpperCase(), field.getValue(), field.getVisibility()));
		return builder.build();
	}
}
