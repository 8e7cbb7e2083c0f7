// Stand-in for kronos core's DocumentBuilder: each with... call changes the builder in place.
package kronos.core;

import java.util.HashMap;
import java.util.Map;

public class DocumentBuilder {
    private final String type;
    private String id;
    private long timestamp;
    private String visibility;
    private Map<String, ?> data = new HashMap<>();

    private DocumentBuilder(String type, String id, long timestamp) {
        this.type = type;
        this.id = id;
        this.timestamp = timestamp;
    }

    public static DocumentBuilder create(Document document) {
        return create(document.identifier()).withVisibility(document.getVisibility()).withData(document.getData());
    }

    public static DocumentBuilder create(Identifier identifier) {
        return new DocumentBuilder(identifier.getType(), identifier.getId(), identifier.getTimestamp());
    }

    public DocumentBuilder withId(String newId) {
        id = newId;
        return this;
    }

    public DocumentBuilder withTimestamp(long newTimestamp) {
        timestamp = newTimestamp;
        return this;
    }

    public DocumentBuilder withVisibility(String newVisibility) {
        visibility = newVisibility;
        return this;
    }

    public DocumentBuilder withData(Map<String, ?> newData) {
        data = newData;
        return this;
    }

    public Document build() {
        return new Document(type, id, timestamp, visibility, data);
    }
}
