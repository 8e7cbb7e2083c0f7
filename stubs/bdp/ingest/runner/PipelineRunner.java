// Stand-in for the bdp ingest pipeline: runs the transforms of a YAML pipeline file over its records and prints them.
package bdp.ingest.runner;

import bdp.ingest.api.model.ElasticDocument;
import bdp.ingest.api.transform.FilterFunction;
import bdp.ingest.api.transform.FlatMapFunction;
import bdp.ingest.api.transform.MapFunction;

import gem.domain.Attribute;
import gem.domain.Entity;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kronos.core.Document;
import kronos.core.Event;
import kronos.core.Field;

import org.yaml.snakeyaml.Yaml;

public class PipelineRunner {

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("Usage: PipelineRunner <pipeline.yml>");
            System.exit(2);
        }
        Map<String, Object> pipeline;
        try (InputStream in = Files.newInputStream(Paths.get(args[0]))) {
            pipeline = new Yaml().load(in);
        }
        try {
            run(pipeline).forEach(System.out::println);
        } catch (ReflectiveOperationException e) {
            System.err.println("Cannot create transform: " + e);
            System.exit(1);
        } catch (RuntimeException e) {
            System.err.println(e.getMessage() != null ? e.getMessage() : e.toString());
            System.exit(1);
        }
    }

    @SuppressWarnings("unchecked")
    private static List<Object> run(Map<String, Object> pipeline) throws ReflectiveOperationException {
        Function<Map<String, Object>, Object> reader = recordReader(String.valueOf(pipeline.get("record")));
        List<Object> records = new ArrayList<>();
        for (Map<String, Object> record : (List<Map<String, Object>>) pipeline.getOrDefault("records", Collections.emptyList())) {
            records.add(reader.apply(record));
        }
        for (Map<String, Object> step : (List<Map<String, Object>>) pipeline.getOrDefault("transforms", Collections.emptyList())) {
            Object transform = Class.forName(String.valueOf(step.get("class"))).getDeclaredConstructor().newInstance();
            Map<String, Object> config = (Map<String, Object>) step.getOrDefault("config", new HashMap<>());
            records = apply(transform, config == null ? new HashMap<>() : config, records);
        }
        return records;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static List<Object> apply(Object transform, Map<String, Object> config, List<Object> records) {
        List<Object> out = new ArrayList<>();
        if (transform instanceof MapFunction) {
            MapFunction function = ((MapFunction) transform).setConfig(config);
            records.forEach(record -> out.add(function.apply(record)));
        } else if (transform instanceof FlatMapFunction) {
            FlatMapFunction function = ((FlatMapFunction) transform).setConfig(config);
            records.forEach(record -> function.apply(record).forEach(out::add));
        } else if (transform instanceof FilterFunction) {
            FilterFunction function = ((FilterFunction) transform).setConfig(config);
            records.stream().filter(function::apply).forEach(out::add);
        } else {
            throw new IllegalArgumentException(transform.getClass().getName() + " is not a MapFunction, FlatMapFunction or FilterFunction");
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    private static Function<Map<String, Object>, Object> recordReader(String kind) {
        switch (kind) {
            case "event":
                return r -> {
                    List<Field> fields = new ArrayList<>();
                    entries(r, "fields").forEach(f -> fields.add(new Field(text(f, "key"), f.get("value"), text(f, "visibility"))));
                    return new Event(text(r, "type"), text(r, "id"), timestamp(r), fields);
                };
            case "document":
                return r -> new Document(text(r, "type"), text(r, "id"), timestamp(r), text(r, "visibility"), data(r));
            case "elastic":
                return r -> new ElasticDocument(text(r, "index"), text(r, "id"), text(r, "visibility"), data(r));
            case "entity":
                return r -> {
                    List<Attribute> attributes = new ArrayList<>();
                    entries(r, "attributes").forEach(a -> attributes.add(new Attribute(text(a, "key"), a.get("value"), text(a, "visibility"))));
                    return Entity.newEntity(text(r, "type"), text(r, "id"), attributes, new ArrayList<>());
                };
            default:
                throw new IllegalArgumentException("Unknown record kind '" + kind + "': expected event, document, elastic or entity");
        }
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> entries(Map<String, Object> record, String key) {
        return (List<Map<String, Object>>) record.getOrDefault(key, Collections.emptyList());
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> data(Map<String, Object> record) {
        return (Map<String, Object>) record.getOrDefault("data", new HashMap<>());
    }

    private static String text(Map<String, Object> map, String key) {
        return map.get(key) == null ? null : map.get(key).toString();
    }

    private static long timestamp(Map<String, Object> record) {
        return record.get("timestamp") == null ? 0L : Long.parseLong(record.get("timestamp").toString());
    }
}
