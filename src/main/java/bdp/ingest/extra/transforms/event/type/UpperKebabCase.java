/*
 * Retypes each event by upper-casing its type and turning underscores and whitespace into hyphens,
 * so "user_login event" becomes "USER-LOGIN-EVENT", keeping id, timestamp and fields.
 */
package bdp.ingest.extra.transforms.event.type;

import bdp.ingest.api.transform.MapFunction;

import java.util.Map;

import kronos.core.Event;

public class UpperKebabCase implements MapFunction<Event> {

    @Override
    public MapFunction<Event> setConfig(Map map) {
        return this;
    }

    @Override
    public Event apply(Event event) {
        return new Event(
                event.getType().toUpperCase().replace('_', '-').replaceAll("\\s", "-"),
                event.getId(),
                event.getTimestamp(),
                event.getFields());
    }
}
