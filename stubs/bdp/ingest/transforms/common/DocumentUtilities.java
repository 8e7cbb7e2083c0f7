// Stand-in for the bdp ingest pipeline's DocumentUtilities: reads and rewrites nested document data by dotted paths.
package bdp.ingest.transforms.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

public final class DocumentUtilities {
    private static final Object GONE = new Object();

    private DocumentUtilities() {
    }

    public static Map<String, Object> copyData(Map<String, ?> data) {
        return updateValues(data, (path, value) -> value);
    }

    public static List<Object> getObjects(Map<String, ?> data, String path) {
        List<Object> found = new ArrayList<>();
        collect(data, path.split("\\."), 0, false, found);
        return found;
    }

    public static List<Object> getLeafValues(Object data, String path) {
        List<Object> found = new ArrayList<>();
        collect(data, path.split("\\."), 0, true, found);
        return found;
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> addValues(Map<String, ?> data, String path, Collection<?> values) {
        if (!values.isEmpty()) {
            add((Map<String, Object>) data, path.split("\\."), 0, values);
        }
        return (Map<String, Object>) data;
    }

    public static Map<String, Object> updateValues(Map<String, ?> data, BiFunction<String, Object, Object> fn) {
        return rebuild("", data, path -> false, fn);
    }

    public static Map<String, Object> removeFields(Map<String, ?> data, Predicate<String> fullPathTest) {
        return rebuild("", data, fullPathTest, (path, value) -> value);
    }

    public static Map<String, Object> removeValues(Map<String, ?> data, BiPredicate<String, Object> test) {
        return rebuild("", data, path -> false, (path, value) -> test.test(path, value) ? GONE : value);
    }

    public static void visitAll(Map<String, ?> data, BiConsumer<String, Object> visitor) {
        updateValues(data, (path, value) -> {
            visitor.accept(path, value);
            return value;
        });
    }

    public static <R> List<R> flatten(Map<String, ?> data, BiFunction<String, Object, R> fn) {
        List<R> result = new ArrayList<>();
        visitAll(data, (path, value) -> result.add(fn.apply(path, value)));
        return result;
    }

    public static Object normalizeValues(Collection<?> values) {
        return values.size() == 1 ? values.iterator().next() : new ArrayList<>(values);
    }

    private static void collect(Object node, String[] keys, int i, boolean leaves, List<Object> found) {
        if (node instanceof List) {
            ((List<?>) node).forEach(element -> collect(element, keys, i, leaves, found));
        } else if (i < keys.length) {
            if (node instanceof Map) {
                collect(((Map<?, ?>) node).get(keys[i]), keys, i + 1, leaves, found);
            }
        } else if (leaves && node instanceof Map) {
            ((Map<?, ?>) node).values().forEach(value -> collect(value, keys, i, true, found));
        } else if (node != null) {
            found.add(node);
        }
    }

    @SuppressWarnings("unchecked")
    private static void add(Map<String, Object> map, String[] keys, int i, Collection<?> values) {
        Object current = map.get(keys[i]);
        if (i == keys.length - 1) {
            List<Object> all = new ArrayList<>();
            if (current instanceof List) {
                all.addAll((List<?>) current);
            } else if (map.containsKey(keys[i])) {
                all.add(current);
            }
            all.addAll(values);
            map.put(keys[i], normalizeValues(all));
        } else if (current instanceof List) {
            for (Object element : (List<?>) current) {
                if (element instanceof Map) {
                    add((Map<String, Object>) element, keys, i + 1, values);
                }
            }
        } else {
            if (!(current instanceof Map)) {
                current = new LinkedHashMap<String, Object>();
                map.put(keys[i], current);
            }
            add((Map<String, Object>) current, keys, i + 1, values);
        }
    }

    // A copy of the map without the nodes whose full path passes drop, each plain value replaced by fn (GONE drops it);
    // maps and lists left empty by the removal are dropped too
    private static Map<String, Object> rebuild(String prefix, Map<?, ?> map, Predicate<String> drop,
                                               BiFunction<String, Object, Object> fn) {
        Map<String, Object> result = new LinkedHashMap<>();
        map.forEach((key, value) -> {
            String path = prefix + key;
            Object rebuilt = drop.test(path) ? GONE : rebuild(path, value, drop, fn);
            if (rebuilt != GONE) {
                result.put(String.valueOf(key), rebuilt);
            }
        });
        return result;
    }

    private static Object rebuild(String path, Object node, Predicate<String> drop, BiFunction<String, Object, Object> fn) {
        if (node instanceof Map) {
            Map<String, Object> map = rebuild(path + ".", (Map<?, ?>) node, drop, fn);
            return map.isEmpty() && !((Map<?, ?>) node).isEmpty() ? GONE : map;
        }
        if (node instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object element : (List<?>) node) {
                Object rebuilt = rebuild(path, element, drop, fn);
                if (rebuilt != GONE) {
                    list.add(rebuilt);
                }
            }
            return list.isEmpty() && !((List<?>) node).isEmpty() ? GONE : list;
        }
        return fn.apply(path, node);
    }
}
