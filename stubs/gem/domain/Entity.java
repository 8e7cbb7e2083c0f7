// Stand-in for gem's Entity: an identifier, attributes (added in place) and relationships carried untouched.
package gem.domain;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class Entity {
    private final EntityIdentifier identifier;
    private final List<Attribute> attributes;
    private final Collection<Object> relationships;

    public Entity(EntityIdentifier identifier, Collection<Attribute> attributes, Collection<Object> relationships) {
        this.identifier = identifier;
        this.attributes = new ArrayList<>(attributes);
        this.relationships = relationships;
    }

    public static Entity newEntity(String type, String id, Collection<Attribute> attributes, Collection<Object> relationships) {
        return new Entity(new EntityIdentifier(type, id), attributes, relationships);
    }

    public EntityIdentifier getIdentifier() {
        return identifier;
    }

    public String getType() {
        return identifier.getType();
    }

    public String getId() {
        return identifier.getId();
    }

    public Collection<Attribute> getAttributes() {
        return new ArrayList<>(attributes);
    }

    public Collection<Attribute> getAttributes(String key) {
        return attributes.stream().filter(a -> a.getKey().equals(key)).collect(Collectors.toList());
    }

    public Set<String> attributeKeys() {
        return attributes.stream().map(Attribute::getKey).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    public void addAttribute(Attribute attribute) {
        attributes.add(attribute);
    }

    public void addAttribute(Collection<Attribute> newAttributes) {
        attributes.addAll(newAttributes);
    }

    public Collection<Object> getRelationships() {
        return relationships;
    }

    @Override
    public String toString() {
        return "Entity{type=" + getType() + ", id=" + getId() + ", attributes=" + attributes + ", relationships=" + relationships + "}";
    }
}
