package bdp.ingest.extra.transforms.common.id;

import bdp.ingest.api.transform.MapFunction;

import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * This transform will generate an ID based off of all of the fields in a document.
 * If a field is in the "ignore" list, it won't
 * contribute to the final ID.
 *
 * @param <T> Document type
 */
public abstract class BaseHashIdFromAllFields<T> implements MapFunction<T> {
    public static final String HASH_SIZE_TAG = "hash-size";
    public static final String IGNORE_TAG = "ignore";

    public static final String LARGE_HASH = "large";
    public static final String SMALL_HASH = "small";

    public List<String> ignoredFields = new ArrayList<>();
    public HashFunction hashFunction = Hashing.murmur3_128();

    @Override
    @SuppressWarnings("unchecked")
    public MapFunction<T> setConfig(Map config) {
        // Defaults to the 128-bit murmur3 hash. Only "large" and "small" are accepted, matched
        // exactly, so "Large" fails.
        String hashSize = config.getOrDefault(HASH_SIZE_TAG, LARGE_HASH).toString();
        switch (hashSize) {
            case LARGE_HASH:
                hashFunction = Hashing.murmur3_128();
                break;
            case SMALL_HASH:
                hashFunction = Hashing.murmur3_32();
                break;
            default:
                throw new RuntimeException("Invalid hash size specified: " + hashSize);
        }

        // A list adds each item's text, and any other value adds one field name. Entries are
        // appended to whatever ignoredFields already holds.
        if(config.containsKey(IGNORE_TAG)) {
            if(config.get(IGNORE_TAG) instanceof List) {
                ((List) config.get(IGNORE_TAG)).forEach(next -> ignoredFields.add(next.toString()));
            }
            else {
                ignoredFields.add(config.get(IGNORE_TAG).toString());
            }
        }

        return this;
    }
}
