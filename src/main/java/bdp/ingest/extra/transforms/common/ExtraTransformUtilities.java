/*
 * Reads typed values out of a transform's raw config map through small parser functions, builds
 * Guava loading caches whose size, expiry and optional refresh come from that same config, and
 * copies an event with extra fields added. Every lookup goes through the two-argument
 * getConfigValue, which turns an absent or null key into null before any parser sees it. The
 * default and required variants only decide what that null becomes.
 */
package bdp.ingest.extra.transforms.common;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import kronos.core.Event;
import kronos.core.EventBuilder;
import kronos.core.Field;

/** Config reading, caching and event helpers shared by the transforms. */
public final class ExtraTransformUtilities {
    /** Maximum number of entries of a cache */
    public static final String CACHE_SIZE_CONFIG = "cache-size";
    /** Milliseconds after which a cache entry expires */
    public static final String CACHE_EXPIRE_INTERVAL_CONFIG = "cache-expire-interval";
    /** Milliseconds after which a cache entry is reloaded (optional) */
    public static final String CACHE_REFRESH_INTERVAL_CONFIG = "cache-refresh-interval";

    /** Turns a config value into the type a transform needs. */
    public interface ConfigParser<T> {
        /**
         * Called with a non-null value when reached through getConfigValue; each parser here goes
         * through toString, so a Number or Boolean from the config works as well as a String.
         */
        T parse(Object value);
    }

    public static final ConfigParser<String> STRING_PARSER = Object::toString;
    /**
     * Any text other than "true" in some letter case, such as "yes" or "1", parses to false rather
     * than failing.
     */
    public static final ConfigParser<Boolean> BOOLEAN_PARSER = value -> Boolean.parseBoolean(value.toString());
    public static final ConfigParser<Path> PATH_PARSER = value -> Paths.get(value.toString());
    /**
     * Used only for the cache settings in buildCache; a value such as "10s" throws
     * NumberFormatException.
     */
    private static final ConfigParser<Long> LONG_PARSER = value -> Long.parseLong(value.toString());

    /** Parses the name of a constant of an enum, ignoring case. */
    public static final class EnumParser<E extends Enum<E>> implements ConfigParser<E> {
        private final Class<E> enumClass;

        private EnumParser(Class<E> enumClass) {
            this.enumClass = enumClass;
        }

        public static <E extends Enum<E>> EnumParser<E> of(Class<E> enumClass) {
            return new EnumParser<>(enumClass);
        }

        @Override
        public E parse(Object value) {
            // Compares with each constant's name, not its toString, so "drop" and "DROP" both give
            // a constant named DROP; the error lists the constants through their toString.
            for (E constant : enumClass.getEnumConstants()) {
                if (constant.name().equalsIgnoreCase(value.toString())) {
                    return constant;
                }
            }
            throw new IllegalArgumentException("Invalid value '" + value + "', expected one of "
                    + Arrays.toString(enumClass.getEnumConstants()));
        }
    }

    private ExtraTransformUtilities() {
    }

    public static <T> T getConfigValue(Map config, String key, ConfigParser<T> parser) {
        Object value = config.get(key);
        return null == value ? null : parser.parse(value);
    }

    /**
     * Only a null result gives defaultValue; a present value that parses is returned even when it
     * equals the default.
     */
    public static <T> T getConfigValue(Map config, String key, ConfigParser<T> parser, T defaultValue) {
        T value = getConfigValue(config, key, parser);
        return null == value ? defaultValue : value;
    }

    public static <T> T getRequiredConfigValue(Map config, String key, ConfigParser<T> parser) {
        T value = getConfigValue(config, key, parser);
        if (null == value) {
            throw new IllegalArgumentException("Missing required configuration value '" + key + "'");
        }
        return value;
    }

    /**
     * With config {"cache-size": 100} and defaults 1000 and 60000, the cache holds at most 100
     * entries, each expiring 60000 ms after it is written. Refresh is switched on only when
     * cache-refresh-interval is present.
     */
    public static <K, V> LoadingCache<K, V> buildCache(Map config, Function<K, V> loader, long defaultSize,
                                                       long defaultExpireMillis) {
        CacheBuilder<Object, Object> builder = CacheBuilder.newBuilder()
                .maximumSize(getConfigValue(config, CACHE_SIZE_CONFIG, LONG_PARSER, defaultSize))
                .expireAfterWrite(getConfigValue(config, CACHE_EXPIRE_INTERVAL_CONFIG, LONG_PARSER, defaultExpireMillis),
                        TimeUnit.MILLISECONDS);
        Long refresh = getConfigValue(config, CACHE_REFRESH_INTERVAL_CONFIG, LONG_PARSER);
        if (null != refresh) {
            builder.refreshAfterWrite(refresh, TimeUnit.MILLISECONDS);
        }
        // CacheLoader.from adapts the Function; a Guava loading cache rejects a null returned by
        // its loader, so the loader has to produce a value for every key it is given.
        return builder.build(CacheLoader.from(loader::apply));
    }

    /** A new event with the event's type, id, timestamp and fields, plus the additional fields. */
    public static Event rebuildEventSafe(Event event, Collection<Field> additionalFields) {
        return EventBuilder.create(event).withFields(additionalFields).build();
    }
}
