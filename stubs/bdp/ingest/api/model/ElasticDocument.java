// Stand-in for the bdp ingest pipeline's ElasticDocument: an index, an optional id, a visibility and nested data.
package bdp.ingest.api.model;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class ElasticDocument {
    private final String index;
    private final String id;
    private final String visibility;
    private final Map<String, ?> data;

    public ElasticDocument(String index, String id, String visibility, Map<String, ?> data) {
        this.index = index;
        this.id = id;
        this.visibility = visibility;
        this.data = data;
    }

    public String getIndex() {
        return index;
    }

    public Optional<String> getId() {
        return Optional.ofNullable(id);
    }

    public String getVisibility() {
        return visibility;
    }

    public Map<String, ?> getData() {
        return data;
    }

    @Override
    public String toString() {
        return "ElasticDocument{index=" + index + ", id=" + id + ", visibility=" + visibility + ", data=" + data + "}";
    }

    public static class Builder {
        private final String index;
        private String id;
        private String visibility;
        private Map<String, ?> data = new HashMap<>();

        private Builder(String index) {
            this.index = index;
        }

        public static Builder create(String index) {
            return new Builder(index);
        }

        public static Builder create(ElasticDocument document) {
            return create(document.index).withId(document.id).withVisibility(document.visibility).withData(document.data);
        }

        public Builder withId(String newId) {
            id = newId;
            return this;
        }

        public Builder withVisibility(String newVisibility) {
            visibility = newVisibility;
            return this;
        }

        public Builder withData(Map<String, ?> newData) {
            data = newData;
            return this;
        }

        public ElasticDocument build() {
            return new ElasticDocument(index, id, visibility, data);
        }
    }
}
