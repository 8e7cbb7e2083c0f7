package bdp.ingest.extra.transforms.elastic.id;

import bdp.ingest.api.model.ElasticDocument;
import bdp.ingest.extra.transforms.common.id.BaseHashIdFromAllFields;

import com.google.common.hash.Hasher;

import java.nio.charset.StandardCharsets;

/**
 * Generates an ID for the data by hashing the names and values of all fields that are not ignored.
 */
public class HashIdFromAllFields extends BaseHashIdFromAllFields<ElasticDocument> {

    /** {@inheritDoc} */
    @Override
    public ElasticDocument apply(final ElasticDocument document) {
        final Hasher hasher = hashFunction.newHasher();
        document.getData().forEach((k, v) -> {
            if (!ignoredFields.contains(k)) {
                // The key length prefix keeps the key/value boundary distinct: key "ab" with value
                // "c1" gives "2:abc1", key "abc" with value "1" gives "3:abc1".
                final String field = k.length() + ":" + k + v.toString();
                // The length prefix separates one field from the next in the hashed stream.
                hasher.putInt(field.length()).putString(field, StandardCharsets.UTF_8);
            }
        });
        return new ElasticDocument(document.getIndex(), hasher.hash().toString(), document.getVisibility(), document.getData());
    }

}
