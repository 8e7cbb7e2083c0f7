/*
 * Handles string values longer than a configured length for subclasses. isLongString flags such
 * values, and handleLongString returns the replacement fields for the configured action. setConfig
 * must run first: it parses the length and the action. Only for the store action does it open an
 * Accumulo-backed content store, reusing a connector already injected through
 * setAccumuloConnector. Split breaks the string into numbered fields, truncate keeps the first
 * length characters, and store keeps that prefix while writing the whole string to the content
 * store under a date, type and hash id.
 */
package bdp.ingest.extra.transforms.common.field;

import bdp.ingest.api.transform.MapFunction;
import bdp.services.config.loader.AccumuloConfigs;
import bdp.services.content.store.ContentStore;
import bdp.services.content.store.accumulo.AccumuloContentStore;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.hash.Hashing;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.Map;

import kronos.core.Constants;

import org.apache.accumulo.core.client.AccumuloException;
import org.apache.accumulo.core.client.AccumuloSecurityException;
import org.apache.accumulo.core.client.Connector;

/**
 * Handles long strings by either splitting them into fields, truncating them, dropping them,
 * or storing them in Accumulo.
 *
 * Required Transform Settings:
 * < length: Integer
 *          Maximum length to keep for a field
 * < action: String
 *          How to handle fields longer than the allowed length;
 *          supported actions are 'split', 'truncate', 'drop', and 'store'.
 * < content-store: Map
 *          Required if the "action" is set to "store"; see bdp.services.config.loader.AccumuloConfigs
 *          getConnector() for its structure.
 */

@SuppressWarnings("unused")
public abstract class BaseHandleStrings<T> implements MapFunction<T>{
    public static final String LENGTH = "length";
    public static final String ACTION = "action";
    public static final String CONTENT_STORE = "content-store";

    /**
     * Recorded in each stored string's content_type field and passed to the content store when
     * writing.
     */
    public static final String CONTENT_STORE_INGEST_TYPE = "bdp.ingest";


    private enum StringHandlerAction {split, truncate, drop, store}

    /**
     * Stays 0 until setConfig parses the length; with 0, every non-empty string counts as long.
     */
    private int maxLength = 0;
    private StringHandlerAction action = StringHandlerAction.drop;

    /**
     * Kept as an instance variable so it can be supplied in tests
     * through setAccumuloConnector.
     */
    private Connector accumuloConnector = null;

    private ContentStore contentStore = null;

    @VisibleForTesting
    public void setAccumuloConnector(Connector accumuloConnector) {
        this.accumuloConnector = accumuloConnector;
    }

    @SuppressWarnings({"unchecked", "Duplicates"})
    @Override
    public MapFunction<T> setConfig(Map config) {
        if (!config.containsKey(LENGTH)) {
            throw new RuntimeException("'" + LENGTH + "' not configured for " + this.getClass().getName());
        }
        // A length that is not an integer makes Integer.parseInt throw NumberFormatException here.
        this.maxLength = Integer.parseInt(config.get(LENGTH).toString());

        if (!config.containsKey(ACTION)) {
            throw new RuntimeException("'" + ACTION + "' not configured for " + this.getClass().getName());
        }
        String actionConfig = config.get(ACTION).toString();
        try {
            // valueOf matches enum names exactly, so the action must be lowercase; for example
            // "Truncate" is rejected with the message below.
            this.action = StringHandlerAction.valueOf(actionConfig);
        }
        catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Invalid setting for '" + ACTION + "' for " + this.getClass().getName() + ". " +
                    "Valid options are split, truncate, drop, and store.", e);
        }

        if (this.action == StringHandlerAction.store) {
            try {
                // A connector injected beforehand skips reading the content-store settings
                // entirely.
                if (accumuloConnector == null) {
                    if (!config.containsKey(CONTENT_STORE)) {
                        throw new RuntimeException("Missing required '" + CONTENT_STORE +
                                "' settings for action '" + this.action + "' in " + this.getClass().getName());
                    }
                    setAccumuloConnector(AccumuloConfigs.getConnector(CONTENT_STORE, config));
                }
                contentStore = new AccumuloContentStore(accumuloConnector);
            } catch (AccumuloSecurityException | AccumuloException e) {
                throw new RuntimeException("Unable to connect to Accumulo content store in " +
                        this.getClass().getName() + " using the provided configuration.", e);
            }
        }

        return this;
    }

    /**
     * Non-string values are never long, and the comparison is strict, so a string of exactly
     * maxLength characters is left alone.
     */
    protected boolean isLongString(Object value) {
        return value instanceof String && ((String)value).length() > maxLength;
    }

    @SuppressWarnings("Duplicates")
    protected Map<String, String> handleLongString(String fieldName, String fullString,
                                                   String vis, String type, long timestamp) {
        Map<String, String> handledMap = new HashMap<>();
        // The drop action matches no branch, so the returned map is empty.
        if (this.action == StringHandlerAction.split) {
            handledMap.putAll(splitString(fieldName, fullString));
        } else if (this.action == StringHandlerAction.truncate){
            // Relies on fullString being longer than maxLength, as isLongString checks; a shorter
            // string would make substring throw.
            handledMap.put(fieldName, fullString.substring(0, this.maxLength));
        } else if (this.action == StringHandlerAction.store) {
            handledMap.putAll(storeString(fieldName, fullString, vis, type, timestamp));
        }
        return handledMap;
    }

    /**
     * The first piece keeps the original name and later pieces get _2, _3 and so on. For example,
     * with maxLength 4, "abcdefghij" gives name="abcd", name_2="efgh" and name_3="ij".
     */
    private Map<String, String> splitString(String fieldName, String fullString) {
        int n = 0;
        int index = 0;
        Map<String, String> parts = new HashMap<>();
        while (index < fullString.length()) {
            String key = n == 0 ? fieldName : fieldName + "_" + (n + 1);
            String value = fullString.substring(index, Math.min(index + this.maxLength, fullString.length()));
            parts.put(key, value);
            index += this.maxLength;
            n++;
        }
        return parts;
    }

    private Map<String, String> storeString(String fieldName, String fullString,
                                            String vis, String type, long timestamp) {
        Map<String, String> fields = new HashMap<>();
        // The field keeps only the truncated prefix, and the two _extra fields added below point
        // to the full copy in the store.
        fields.put(fieldName, fullString.substring(0, this.maxLength));
        String id = getContentId(fullString, type, timestamp);
        // try-with-resources closes the writer before the stream, which flushes the buffered text
        // into the store. An IOException ends the call with a RuntimeException, so no partial
        // field map is returned.
        try (
                OutputStream output = this.contentStore.store(CONTENT_STORE_INGEST_TYPE, id, vis);
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(output, StandardCharsets.UTF_8))
        ) {
            writer.write(fullString);
            // The id fields are added only after the full string was written without error.
            fields.put(fieldName + "_extra.content_type", CONTENT_STORE_INGEST_TYPE);
            fields.put(fieldName + "_extra.content_id", id);
        } catch (IOException e) {
            throw new RuntimeException("Failed to write long string to content store", e);
        }
        return fields;
    }

    /**
     * The id is the timestamp's UTC day formatted with the shard date formatter, then the type,
     * then the hex murmur3 128-bit hash of the string, separated by spaces. The same string, type
     * and day always produce the same id.
     */
    private static String getContentId(String s, String type, long timestamp) {
        Instant instant = Instant.ofEpochMilli(timestamp);
        final String date = Constants.SHARD_DATE_FORMATTER
                .format(ZonedDateTime.ofInstant(instant, ZoneId.of("UTC"))); // formatted in UTC time.
        final String id = Hashing.murmur3_128().hashString(s, StandardCharsets.UTF_8).toString();
        return String.format("%s %s %s", date, type, id);
    }
}
