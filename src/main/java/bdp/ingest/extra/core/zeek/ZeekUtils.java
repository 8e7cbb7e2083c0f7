package bdp.ingest.extra.core.zeek;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.Instant;

public final class ZeekUtils {
    private static final BigInteger NANOS_PER_SECOND = BigInteger.valueOf(1_000_000_000L);

    private ZeekUtils() {
    }

    /**
     * Parses a Zeek timestamp, epoch seconds with a fraction of up to 9 digits (1591367999.305988),
     * given as a number or a string, to the exact instant.
     */
    public static Instant parseTimestamp(Object value) {
        // Null also fails here, as instanceof is false for it.
        if (!(value instanceof Number || value instanceof String)) {
            throw new IllegalArgumentException("Not a Zeek timestamp: " + value);
        }
        // e.g. 1591367999.305988 becomes 1591367999305988000 ns, split into 1591367999 s and
        // 305988000 ns. More than 9 nonzero fraction digits throw ArithmeticException; a
        // non-numeric string throws NumberFormatException.
        BigInteger[] secondsAndNanos = new BigDecimal(value.toString()).movePointRight(9).toBigIntegerExact()
                .divideAndRemainder(NANOS_PER_SECOND);
        // Before the epoch the remainder is negative, which ofEpochSecond normalizes; seconds
        // beyond the long range throw.
        return Instant.ofEpochSecond(secondsAndNanos[0].longValueExact(), secondsAndNanos[1].longValue());
    }
}
