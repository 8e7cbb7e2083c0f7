// Stand-in for kronos core's record identifier: type, id and timestamp of an event or document.
package kronos.core;

public class Identifier {
    private final String type;
    private final String id;
    private final long timestamp;

    public Identifier(String type, String id, long timestamp) {
        this.type = type;
        this.id = id;
        this.timestamp = timestamp;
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
}
