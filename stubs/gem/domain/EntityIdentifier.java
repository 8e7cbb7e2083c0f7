// Stand-in for gem's entity identifier: a type and an id.
package gem.domain;

public class EntityIdentifier {
    private final String type;
    private final String id;

    public EntityIdentifier(String type, String id) {
        this.type = type;
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public String getId() {
        return id;
    }
}
