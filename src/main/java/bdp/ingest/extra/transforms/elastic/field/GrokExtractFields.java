/*
 * Runs the inherited pattern extraction on each value at the target path and writes every
 * extracted name and value into a copy of the data, under a prefix derived from that path.
 */
package bdp.ingest.extra.transforms.elastic.field;

import bdp.ingest.api.model.ElasticDocument;
import bdp.ingest.extra.transforms.common.field.BaseGrokExtractFields;
import bdp.ingest.transforms.common.DocumentUtilities;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class GrokExtractFields extends BaseGrokExtractFields<ElasticDocument>
{
    @Override
    public ElasticDocument apply(ElasticDocument document)
    {
        Map<String, ?> data = DocumentUtilities.copyData(document.getData());
        // Keeps the parent path with its trailing dot. For example, "a.b.msg" gives "a.b.", and a
        // target with no dot gives "" because lastIndexOf returns -1.
        String path = target.substring(0, target.lastIndexOf(".") + 1);
        // With prepend, an extracted name "ip" from "a.b.msg" lands at "a.b.msg_ip". Without it,
        // it lands at "a.b.ip".
        String prefix = prepend ? target + "_" : path;
        // Reads from the original data and writes to the copy, so new fields are not extracted
        // again.
        List<Object> fields = DocumentUtilities.getLeafValues(document.getData(), target);
        for (Object field : fields) {
            extract(field.toString()).forEach(
                    (k, v) -> DocumentUtilities.addValues(data, prefix + k,
                            Collections.singletonList(v))
            );
        }
        return new ElasticDocument(document.getIndex(), document.getId().orElse(
                null), document.getVisibility(), data);
    }
}
