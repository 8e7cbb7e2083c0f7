/*
 * For documents whose lowercased type is one of the configured event types, sets the timestamp
 * from the first usable value found at the timestamp field. Documents of any other type are
 * returned unchanged.
 */
package bdp.ingest.extra.transforms.document.time;

import bdp.ingest.extra.transforms.common.time.BaseTimeFromSecondaryField;
import bdp.ingest.transforms.common.DocumentUtilities;

import java.time.Instant;
import java.util.Date;
import java.util.List;

import kronos.core.Document;
import kronos.core.DocumentBuilder;

public class TimeFromSecondaryField extends BaseTimeFromSecondaryField <Document>
{
    @Override
    public Document apply(Document doc)
    {
        // Only the type is lowercased, so eventTypes entries must be lowercase to ever match.
        if (eventTypes.contains(doc.getType().toLowerCase())) {
            List<Object> possibleTimes = DocumentUtilities.getObjects(
                    doc.getData(),
                    timestampField);
            DocumentBuilder builder = DocumentBuilder.create(doc);
            // Values are scanned in order and the first acceptable one wins. Accepted values are a
            // Date, a java.time Instant or a Joda Instant with nonzero millis, or a Long above
            // zero. For example, [Date(0), "x", 1500L] sets 1500. If nothing matches,
            // withTimestamp is never called.
            for (Object next : possibleTimes) {
                if (next instanceof Date && ((Date) next).getTime() != 0) {
                    builder.withTimestamp(((Date) next).getTime());
                    break;
                } else if (next instanceof Instant && ((Instant) next).toEpochMilli() != 0) {
                    builder.withTimestamp(((Instant) next).toEpochMilli());
                    break;
                } else if (next instanceof org.joda.time.Instant && ((org.joda.time.Instant) next).getMillis() != 0) {
                    builder.withTimestamp(((org.joda.time.Instant) next).getMillis());
                    break;
                } else if (next instanceof Long && (Long) next > 0) {
                    builder.withTimestamp((Long) next);
                    break;
                }
            }
            return builder.build();
        } else {
            return doc;
        }
    }
}
