// Stand-in for gem's Attribute: a key, a value and a visibility, with an id, a timestamp and metadata.
package gem.domain;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;

public class Attribute {
    private final String id;
    private final String key;
    private final Object value;
    private final String visibility;
    private final long timestamp;
    private final Map<String, Object> metadata;

    public Attribute(String key, Object value, String visibility) {
        this(UUID.randomUUID().toString(), key, value, visibility, System.currentTimeMillis(), Collections.emptyMap());
    }

    public Attribute(String id, String key, Object value, String visibility, long timestamp, Map<String, Object> metadata) {
        this.id = id;
        this.key = key;
        this.value = value;
        this.visibility = visibility;
        this.timestamp = timestamp;
        this.metadata = metadata;
    }

    public String getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }

    public String getVisibility() {
        return visibility;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public Map<String, Object> getMetadata() {
        return metadata;
    }

    @Override
    public String toString() {
        return key + "=" + value + "[" + visibility + "]";
    }
}
