// Stand-in for kronos core's Constants.
package kronos.core;

import java.time.format.DateTimeFormatter;

public final class Constants {
    public static final DateTimeFormatter SHARD_DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyyMMdd");

    private Constants() {
    }
}
