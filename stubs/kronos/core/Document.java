// Stand-in for kronos core's Document: a type, an id, a timestamp, a visibility and nested data.
package kronos.core;

import java.util.Map;

public class Document {
    private final String type;
    private final String id;
    private final long timestamp;
    private final String visibility;
    private final Map<String, ?> data;

    public Document(Identifier identifier, String visibility, Map<String, ?> data) {
        this(identifier.getType(), identifier.getId(), identifier.getTimestamp(), visibility, data);
    }

    public Document(String type, String id, long timestamp, String visibility, Map<String, ?> data) {
        this.type = type;
        this.id = id;
        this.timestamp = timestamp;
        this.visibility = visibility;
        this.data = data;
    }

    public String getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getVisibility() {
        return visibility;
    }

    public Map<String, ?> getData() {
        return data;
    }

    public Identifier identifier() {
        return new Identifier(type, id, timestamp);
    }

    @Override
    public String toString() {
        return "Document{type=" + type + ", id=" + id + ", timestamp=" + timestamp + ", visibility=" + visibility + ", data=" + data + "}";
    }
}
