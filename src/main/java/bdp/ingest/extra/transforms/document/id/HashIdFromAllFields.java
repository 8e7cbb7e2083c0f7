/*
 * Replaces a document's id with a hash of its data fields, leaving type, timestamp, visibility and
 * data as they are. The hash follows the order in which getData iterates its entries.
 */
package bdp.ingest.extra.transforms.document.id;

import bdp.ingest.extra.transforms.common.id.BaseHashIdFromAllFields;

import com.google.common.hash.Hasher;

import java.nio.charset.StandardCharsets;

import kronos.core.Document;

public class HashIdFromAllFields extends BaseHashIdFromAllFields<Document>
{
    @Override
    public Document apply(Document document)
    {
        Hasher hasher = hashFunction.newHasher();
        document.getData().forEach(
                (k, v) -> {
                    if (!ignoredFields.contains(k)) {
                        // Each field that is not ignored is encoded as key length, a colon, the
                        // key, and then the value text. For example, key "ab" with value 5 gives
                        // "2:ab5". The length prefix keeps key "a" with value "bc" apart from key
                        // "ab" with value "c".
                        String field = k.length() + ":" + k + v.toString();
                        hasher.putInt(field.length()).putString(field,
                                StandardCharsets.UTF_8);
                    }
                });
        return new Document(document.getType(), hasher.hash().toString(),
                document.getTimestamp(),
                document.getVisibility(), document.getData());
    }
}
