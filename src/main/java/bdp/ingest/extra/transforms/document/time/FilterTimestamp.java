/*
 * Keeps or drops a document by returning the inherited timestamp test's result for its timestamp.
 */
package bdp.ingest.extra.transforms.document.time;

import bdp.ingest.extra.transforms.common.time.BaseFilterTimestamp;

import kronos.core.Document;

public class FilterTimestamp extends BaseFilterTimestamp<Document>
{
    @Override
    public boolean apply(Document document)
    {
        return super.apply(document.getTimestamp());
    }
}
