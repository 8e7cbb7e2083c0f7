/*
 * Checks the store action of HandleLongStrings. A field longer than the configured length is cut
 * to that length in the event, so "0123456789" with length 4 becomes "0123", and the full text
 * goes to an Accumulo content store. The test reads that store back through Accumulo's in-memory
 * MockInstance. The second test checks that setConfig rejects the store action when no
 * content-store settings are given.
 */
package bdp.ingest.extra.transforms.event.field;

import static bdp.ingest.extra.transforms.Records.*;
import static org.junit.jupiter.api.Assertions.*;

import com.google.common.collect.Iterables;

import java.util.Map;

import kronos.core.Event;

import org.apache.accumulo.core.client.Connector;
import org.apache.accumulo.core.client.mock.MockInstance;
import org.apache.accumulo.core.client.security.tokens.PasswordToken;
import org.apache.accumulo.core.data.Key;
import org.apache.accumulo.core.data.Value;
import org.apache.accumulo.core.security.Authorizations;
import org.junit.jupiter.api.Test;

class HandleLongStringsStoreTest {
    @Test
    void storesTheFullStringInTheContentStore() throws Exception {
        // The instance name is reused below, so the test's own connector opens the same in-memory
        // mock instance the transform wrote to.
        Map<String, Object> store = map("instance", "handle-long-strings", "user", "root", "password", "");
        Event stored = new HandleLongStrings().setConfig(map("length", 4, "action", "store", "content-store", store))
                .apply(event("flow", "msg", "0123456789"));
        assertEquals(list("0123"), values(stored, "msg"));
        assertEquals(list("bdp.ingest"), values(stored, "msg_extra.content_type"));

        Connector connector = new MockInstance("handle-long-strings").getConnector("root", new PasswordToken(""));
        // The entry carries visibility VIS, and until root holds that authorization the scan
        // returns nothing.
        connector.securityOperations().changeUserAuthorizations("root", new Authorizations(VIS));
        // getOnlyElement throws unless the table holds exactly one entry.
        Map.Entry<Key, Value> entry = Iterables.getOnlyElement(connector.createScanner("content", new Authorizations(VIS)));
        // The content id put on the event must equal the row of the stored entry.
        assertEquals(values(stored, "msg_extra.content_id"), list(entry.getKey().getRow().toString()));
        assertEquals("bdp.ingest", entry.getKey().getColumnFamily().toString());
        assertEquals(VIS, entry.getKey().getColumnVisibility().toString());
        assertEquals("0123456789", entry.getValue().toString());
    }

    @Test
    void storeNeedsContentStoreSettings() {
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> new HandleLongStrings().setConfig(map("length", 4, "action", "store")));
        assertTrue(e.getMessage().contains("Missing required 'content-store'"));
    }
}
