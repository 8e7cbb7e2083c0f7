/*
 * Upper-cases the string values of selected fields and copies every other field unchanged into a
 * new event with the same identifier; the selection comes from the optional fields config entry.
 */
package bdp.ingest.extra.transforms.event.field;

import bdp.ingest.api.transform.MapFunction;
import bdp.ingest.transforms.common.TransformUtilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import javax.annotation.Nonnull;

import kronos.core.Event;
import kronos.core.EventBuilder;
import kronos.core.Field;

public class UppercaseValues implements MapFunction<Event>
{
	private static final String FIELDS_TAG = "fields";

	private Collection<String> fields = new ArrayList<>();

	@Override
	@SuppressWarnings("unchecked")
	public MapFunction<Event> setConfig(Map config)
	{
		if (config.containsKey(FIELDS_TAG))
			fields = TransformUtilities.extractSingleOrCollection(config, FIELDS_TAG, getClass());

		return this;
	}

	@Nonnull
	@Override
	public Event apply(Event event)
	{
		EventBuilder builder = EventBuilder.create(event.identifier());

		for (Field field : event.getFields())
		{
			String fieldName = field.getKey();

			// An empty selection, which is the default when fields is not configured, means every
			// field qualifies; non-string values are copied as they are even when selected.
			if (fields.contains(fieldName) || fields.isEmpty())
			{
				if (field.getValue() instanceof String)
					builder.withField(fieldName, field.getValue().toString().toUpperCase(), field.getVisibility());
				else
					builder.withFields(field);
			}
			else
				builder.withFields(field);
		}

		return builder.build();
	}
}
