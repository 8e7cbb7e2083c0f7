// Stand-in for the bdp services' CoreConverters: converters to the core java and mango types.
package bdp.services.types.conversion;

import com.google.common.net.InetAddresses;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.URI;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.function.Function;

import org.calrissian.mango.domain.ip.IPv4;
import org.calrissian.mango.domain.ip.IPv6;

public final class CoreConverters {
    private CoreConverters() {
    }

    public static Converter<BigDecimal> bigDecimalConverter() {
        return converter(BigDecimal.class, BigDecimal::new);
    }

    public static Converter<BigInteger> bigIntegerConverter() {
        return converter(BigInteger.class, BigInteger::new);
    }

    public static Converter<Byte> byteConverter() {
        return converter(Byte.class, Byte::valueOf);
    }

    public static Converter<Boolean> booleanConverter() {
        return converter(Boolean.class, s -> s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false") ? Boolean.valueOf(s) : null);
    }

    public static Converter<Date> dateConverter() {
        return converter(Date.class, s -> Date.from(parseInstant(s)));
    }

    public static Converter<Double> doubleConverter() {
        return converter(Double.class, Double::valueOf);
    }

    public static Converter<Float> floatConverter() {
        return converter(Float.class, Float::valueOf);
    }

    public static Converter<Inet4Address> inet4AddressConverter() {
        return converter(Inet4Address.class, s -> (Inet4Address) InetAddresses.forString(s));
    }

    public static Converter<Inet6Address> inet6AddressConverter() {
        return converter(Inet6Address.class, s -> (Inet6Address) InetAddresses.forString(s));
    }

    public static Converter<Integer> integerConverter() {
        return converter(Integer.class, Integer::valueOf);
    }

    public static Converter<Instant> instantConverter() {
        return converter(Instant.class, CoreConverters::parseInstant);
    }

    public static Converter<IPv4> ipv4Converter() {
        return converter(IPv4.class, s -> new IPv4((Inet4Address) InetAddresses.forString(s)));
    }

    public static Converter<IPv6> ipv6Converter() {
        return converter(IPv6.class, s -> new IPv6((Inet6Address) InetAddresses.forString(s)));
    }

    public static Converter<Long> longConverter() {
        return converter(Long.class, Long::valueOf);
    }

    public static Converter<Short> shortConverter() {
        return converter(Short.class, Short::valueOf);
    }

    public static Converter<String> stringConverter() {
        return converter(String.class, s -> s);
    }

    public static Converter<URI> uriConverter() {
        return converter(URI.class, URI::create);
    }

    // Keeps a value already of the type, else parses its string form (forString never looks up a host name)
    private static <T> Converter<T> converter(Class<T> type, Function<String, T> parse) {
        return value -> {
            if (type.isInstance(value)) {
                return type.cast(value);
            }
            try {
                return value == null ? null : parse.apply(value.toString());
            } catch (RuntimeException e) {
                return null;
            }
        };
    }

    private static Instant parseInstant(String value) {
        return value.matches("-?\\d+") ? Instant.ofEpochMilli(Long.parseLong(value))
                : Instant.from(DateTimeFormatter.ISO_OFFSET_DATE_TIME.parse(value));
    }
}
