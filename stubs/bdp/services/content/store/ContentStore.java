// Stand-in for the bdp services' ContentStore: stores content of a type under an id with a visibility.
package bdp.services.content.store;

import java.io.IOException;
import java.io.OutputStream;

public interface ContentStore {
    OutputStream store(String type, String id, String visibility) throws IOException;
}
