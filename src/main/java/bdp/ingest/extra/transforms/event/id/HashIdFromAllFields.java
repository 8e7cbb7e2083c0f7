package bdp.ingest.extra.transforms.event.id;

import bdp.ingest.extra.transforms.common.id.BaseHashIdFromAllFields;

import com.google.common.hash.Hasher;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kronos.core.Event;
import kronos.core.Field;

/**
 * <p>
 *  Generates a identifier for a given event based on all of the fields.
 * </p>
 *
 * <p>
 *  This transform is intended to remove duplicate events from arriving in the system.
 *  However, it is strongly suggested that the transform be ran immediately after parsing
 *  of the event and before any other transforms are done. This is because this could potentially
 *  result in a different id after it has ran if the fields are modified. Just be cautious.
 * </p>
 */
public class HashIdFromAllFields extends BaseHashIdFromAllFields<Event>
{
	/**
	 * <p>
	 *  Since order of fields must not matter, we will sort the fields into some unified listing so our hash
	 *  is generated based on the content and not order.
	 * </p>
	 */
	private List<String> sortedFields = new ArrayList<>();

	/**
	 * <p>
	 *  Generates an id for the event based on all stored fields, excluding any desired ignored fields.
	 * </p>
	 * @param event
	 *  Event whose id will be hashed and set.
	 *
	 * @return
	 *  Returns the provided event, but with the new identifier of the event set. This WILL copy the event and
	 *  as such do not rely on reference checks.
	 */
	@Override
	public Event apply(final Event event)
	{
		Hasher hasher = hashFunction.newHasher();

		// The list is an instance field reused between calls, so it must be emptied before each
		// event.
		sortedFields.clear();
		// Each entry is the key length, a colon, the key, then the value. For example, key "ip"
		// with value "1.2" gives "2:ip1.2".
		event.getFields().forEach(f -> {if (!ignoredFields.contains(f.getKey())) sortedFields.add(f.getKey().length() + ":" + f.getKey() + f.getValue().toString());});
		// Sorting makes the id independent of the order in which fields arrive.
		Collections.sort(sortedFields);
		// Each entry is prefixed with its length so adjacent entries cannot run together into the
		// same hash input.
		for (String value : sortedFields)
			hasher.putInt(value.length()).putString(value, StandardCharsets.UTF_8);

		// Only the id changes; type, timestamp and fields are carried over.
		return new Event(event.getType(), hasher.hash().toString(), event.getTimestamp(), event.getFields());
	}
}
