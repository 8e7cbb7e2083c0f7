// Stand-in for the bdp services' AccumuloContentStore: each stored content is one entry of table "content" (row id, family type).
package bdp.services.content.store.accumulo;

import bdp.services.content.store.ContentStore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.accumulo.core.client.BatchWriter;
import org.apache.accumulo.core.client.BatchWriterConfig;
import org.apache.accumulo.core.client.Connector;
import org.apache.accumulo.core.data.Mutation;
import org.apache.accumulo.core.data.Value;
import org.apache.accumulo.core.security.ColumnVisibility;

public class AccumuloContentStore implements ContentStore {
    public static final String TABLE = "content";

    private final Connector connector;

    public AccumuloContentStore(Connector connector) {
        this.connector = connector;
    }

    @Override
    public OutputStream store(String type, String id, String visibility) {
        return new ByteArrayOutputStream() {
            private boolean closed = false;

            @Override
            public void close() throws IOException {
                if (closed) {
                    return;
                }
                closed = true;
                Mutation mutation = new Mutation(id);
                mutation.put(type, "", new ColumnVisibility(visibility), new Value(toByteArray()));
                try {
                    if (!connector.tableOperations().exists(TABLE)) {
                        connector.tableOperations().create(TABLE);
                    }
                    BatchWriter writer = connector.createBatchWriter(TABLE, new BatchWriterConfig());
                    writer.addMutation(mutation);
                    writer.close();
                } catch (Exception e) {
                    throw new IOException("Unable to store content " + id + " in table " + TABLE, e);
                }
            }
        };
    }
}
