// Stand-in for kronos core's Field: a key, a value and a visibility.
package kronos.core;

import java.util.Objects;

public class Field {
    private final String key;
    private final Object value;
    private final String visibility;

    public Field(String key, Object value, String visibility) {
        this.key = key;
        this.value = value;
        this.visibility = visibility;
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

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Field)) {
            return false;
        }
        Field other = (Field) o;
        return Objects.equals(key, other.key) && Objects.equals(value, other.value) && Objects.equals(visibility, other.visibility);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, value, visibility);
    }

    @Override
    public String toString() {
        return key + "=" + value + "[" + visibility + "]";
    }
}
