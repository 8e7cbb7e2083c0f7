// Stand-in for the bdp ingest pipeline's TransformUtilities: config reading helpers and the type registry of the transforms.
package bdp.ingest.transforms.common;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.calrissian.mango.types.SimpleTypeEncoders;
import org.calrissian.mango.types.TypeRegistry;

public final class TransformUtilities {
    public static final TypeRegistry<String> TRANSFORM_TYPE_REGISTRY = SimpleTypeEncoders.SIMPLE_TYPES;

    private TransformUtilities() {
    }

    public static Map<String, String> convertMapSS(Map<?, ?> map) {
        Map<String, String> result = new LinkedHashMap<>();
        map.forEach((key, value) -> result.put(valueAsString(key), valueAsString(value)));
        return result;
    }

    public static Collection<String> extractSingleOrCollection(Map config, String key, Class<?> caller) {
        if (!config.containsKey(key)) {
            throw new RuntimeException("Missing config value '" + key + "' for " + caller.getName());
        }
        Object value = config.get(key);
        return (value instanceof Collection ? ((Collection<?>) value).stream() : Stream.of(value))
                .map(TransformUtilities::valueAsString)
                .collect(Collectors.toList());
    }

    public static String valueAsString(Object value) {
        return value == null ? null : value.toString();
    }
}
