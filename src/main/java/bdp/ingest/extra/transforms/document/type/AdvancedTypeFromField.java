/*
 * Sets a document's type to a string made from the leaf values of the fields the composite setter
 * supplies, joined by the separator. An optional prefix and postfix are added with that same
 * separator. Id, timestamp, visibility and data carry over unchanged.
 */
package bdp.ingest.extra.transforms.document.type;

import bdp.ingest.api.transform.MapFunction;
import bdp.ingest.transforms.common.DocumentUtilities;
import bdp.ingest.transforms.document.CompositeDocumentFieldSetter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kronos.core.Document;

public class AdvancedTypeFromField extends CompositeDocumentFieldSetter
{
    public static final String PREFIX_TAG = "prefix";
    public static final String POSTFIX_TAG = "postfix";
    public static final String SEPARATOR_TAG = "separator";

    private String prefix = null;
    private String postfix = null;
    private String separator = "";

    /**
     * Reads prefix, postfix and separator through toString before delegating the rest of the
     * config. Absent keys keep the defaults: no prefix, no postfix and an empty separator.
     */
    @Override
    public MapFunction<Document> setConfig(final Map config)
    {
        if (config.containsKey(PREFIX_TAG)) {
            prefix = config.get(PREFIX_TAG).toString();
        }
        if (config.containsKey(POSTFIX_TAG)) {
            postfix = config.get(POSTFIX_TAG).toString();
        }
        if (config.containsKey(SEPARATOR_TAG)) {
            separator = config.get(SEPARATOR_TAG).toString();
        }
        return super.setConfig(config);
    }


    /**
     * Only the keys of fieldValues are used. Their values are re-read from the document as leaf
     * values, and the collections in the map are ignored.
     */
    protected Document applyValues(Document doc,
            Map<String, Collection> fieldValues)
    {
        Collection<String> fields = new ArrayList<>();
        for (Map.Entry<String, Collection> field : fieldValues.entrySet()) {
            fields.addAll(DocumentUtilities.getLeafValues(doc.getData(),
                    field.getKey()).stream().map(
                    object -> Objects.toString(object, null))
                                  .collect(Collectors.toList()));
        }
        // Values from all fields run together in the map's iteration order.
        String type = String.join(separator, fields);

        Collection<String> typeList = new ArrayList<>();
        if (prefix != null) {
            typeList.add(prefix);
        }
        typeList.add(type);
        if (postfix != null) {
            typeList.add(postfix);
        }
        // Example: separator "-", prefix "app", no postfix, values ["web","log"] gives "web-log"
        // and then "app-web-log".
        type = String.join(separator, typeList);
        return new Document(type, doc.getId(), doc.getTimestamp(),
                doc.getVisibility(), doc.getData());
    }
}
