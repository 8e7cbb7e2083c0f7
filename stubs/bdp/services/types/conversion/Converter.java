// Stand-in for the bdp services' Converter: turns a value into a type, null when it can't.
package bdp.services.types.conversion;

public interface Converter<T> {
    T convert(Object value);
}
