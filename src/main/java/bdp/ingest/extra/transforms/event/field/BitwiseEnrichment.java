/*
 * Derives new event fields from integer fields by shifting, masking and, optionally, testing a
 * flag. setConfig reads a nested source → destination → {shift, mask, flag} map into a set of
 * Operation objects. apply runs every operation against the input event and adds their output
 * fields to a copy of it. Each source field value yields one destination field with the same
 * visibility, holding either the masked integer or, when a flag is configured, a Boolean.
 */
package bdp.ingest.extra.transforms.event.field;

import bdp.ingest.api.transform.MapFunction;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import javax.annotation.Nonnull;

import kronos.core.Event;
import kronos.core.EventBuilder;
import kronos.core.Field;

public class BitwiseEnrichment implements MapFunction<Event> {

    public static final String FIELDS_TAG = "fields";
    public static final String SHIFT_TAG = "shift";
    public static final String MASK_TAG = "mask";
    public static final String FLAG_TAG = "flag";
    /**
     * setConfig replaces this set as a whole, and identical operations collapse into one because
     * Operation defines equals and hashCode.
     */
    private Set<Operation> operations = new HashSet<>();

    /** {@inheritDoc} */
    @Override
    @SuppressWarnings("unchecked")
    public MapFunction<Event> setConfig(Map config) {
        Preconditions.checkArgument(config.containsKey(FIELDS_TAG), String.format("Tag '%s' not configured for %s", FIELDS_TAG, this.getClass().getSimpleName()));

        // The set is filled locally and assigned at the end, so a cast failure partway through
        // leaves the previous operations in place.
        Set<Operation> operations = new HashSet<>();
        // Expected shape, for example: {"flags": {"level": {"shift": 4, "mask": 15}}}. Casts of
        // the inner values happen only as they are read.
        Map<String, Map<String, Map<String, Integer>>> mapping = (Map<String, Map<String, Map<String, Integer>>>) config.get(FIELDS_TAG);
        for (Map.Entry<String, Map<String, Map<String, Integer>>> bySourceEntry : mapping.entrySet()) {
            String source = bySourceEntry.getKey();
            Map<String, Map<String, Integer>> byDestination = bySourceEntry.getValue();
            for (Map.Entry<String, Map<String, Integer>> byDestinationEntry : byDestination.entrySet()) {
                String destination = byDestinationEntry.getKey();
                Map<String, Integer> conf = byDestinationEntry.getValue();

                // Any of the three settings may be absent, and a null setting makes its step a
                // no-op.
                Integer shift = conf.get(SHIFT_TAG);
                Integer mask = conf.get(MASK_TAG);
                Integer flag = conf.get(FLAG_TAG);

                Operation operation = new Operation(source, destination, shift, mask, flag);
                operations.add(operation);
            }
        }

        this.operations = operations;

        return this;
    }

    /** {@inheritDoc} */
    @Override
    @Nonnull
    public Event apply(final Event input) {
        EventBuilder builder = EventBuilder.create(input);
        // Operations read from the input event rather than the builder, so one operation's
        // destination cannot feed another operation in the same pass.
        operations.forEach(op -> builder.withFields(op.apply(input)));
        return builder.build();
    }

    /**
     * Holds one source→destination rule, and each value passes through getIntegerValue →
     * applyShift → applyMask → readFlag.
     */
    private static class Operation implements Function<Event, Collection<Field>> {

        private final String source;
        private final String destination;
        private final Integer shift;
        private final Integer mask;
        private final Integer flag;

        Operation(String source, String destination, Integer shift, Integer mask, Integer flag) {
            this.source = source;
            this.destination = destination;
            this.shift = shift;
            this.mask = mask;
            this.flag = flag;
        }

        @Override
        public Collection<Field> apply(Event event) {
            // If the event has no source field, the result is empty and no destination field is
            // added.
            Collection<Field> fields = event.getFields(source);
            Collection<Field> result = new ArrayList<>(fields.size());

            for (Field field : fields) {

                String visibility = field.getVisibility();

                int value = getIntegerValue(field);
                int shifted = applyShift(value);
                int masked = applyMask(shifted);
                Boolean flagged = readFlag(masked);
                // Example: 180 shifted by 4 gives 11, masked with 15 gives 11, and flag 2 then
                // gives (11 & 2) == 2, which is true. Without a flag the output is 11.
                Object updated = null == flagged ? masked : flagged;
                Field output = new Field(destination, updated, visibility);

                result.add(output);
            }

            return result;
        }

        @Override
        public int hashCode() {
            // Hashes the same five values that equals compares, which keeps the de-duplication in
            // the set consistent.
            return Objects.hash(source, destination, shift, mask, flag); // NOPMD
        }

        @Override
        public boolean equals(Object obj) {
            if (null == obj) {
                return false;
            }

            if (this == obj) {
                return true;
            }

            if (!(obj instanceof Operation)) {
                return false;
            }

            Operation other = (Operation) obj;

            return Objects.equals(source, other.source)
                    && Objects.equals(destination, other.destination)
                    && Objects.equals(shift, other.shift)
                    && Objects.equals(mask, other.mask)
                    && Objects.equals(flag, other.flag);
        }

        @Override
        public String toString() {
            // Renders the rule as an expression. For example, source "flags", destination "level",
            // shift 4 and mask 15 give "level = flags >> 4 & 15".
            StringBuilder sb = new StringBuilder(destination);

            sb.append(" = ");

            if (null != flag) {
                sb.append("(");
            }

            sb.append(source);

            if (null != shift) {
                // A positive shift is shown as a right shift and a negative one as a left shift,
                // matching applyShift.
                sb.append(0 < shift ? " >> " : " << ");
                sb.append(Math.abs(shift));
            }

            if (null != mask) {
                sb.append(" & ");
                sb.append(mask);
            }

            if (null != flag) {
                sb.append(" & ");
                sb.append(flag);
                sb.append(") == ");
                sb.append(flag);
            }

            return sb.toString();
        }

        /**
         * Integer values are used directly, and anything else is parsed in base 10 from its string
         * form. So "12" works, while "12.0" or "0x0C" raise IllegalArgumentException naming the
         * field.
         */
        private int getIntegerValue(Field field) {

            Object raw = field.getValue();

            if (raw instanceof Integer) {
                return (int) raw;
            }

            String string = raw.toString();

            try {
                return Integer.parseInt(string);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException(String.format("Field '%s' is not an integer", field.getKey()), e);
            }
        }

        private int applyShift(int value) {
            if (null == shift || 0 == shift) {
                return value;
            } else if (0 < shift) {
                // >> is arithmetic, so negative inputs keep their sign, and Java reduces shift
                // counts modulo 32.
                return (value >> shift);
            } else {
                // A left shift can push bits out of the 32-bit int without any error.
                return (value << Math.abs(shift));
            }
        }

        private int applyMask(int value) {
            if (null == mask) {
                return value;
            }

            return value & mask;
        }

        private Boolean readFlag(int value) {
            if (null == flag) {
                return null;
            }

            // This is true only when every bit of the flag is set, so flag 6 against the value 4
            // gives false.
            return flag == (value & flag);
        }
    }
}
