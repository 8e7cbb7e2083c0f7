// Stand-in for an Elasticsearch 7.17 server: answers GET / and POST /{index}/_search with bool, ids and terms queries on documents from a YAML file.
package bdp.services.elasticsearch.standin;

import com.google.common.io.ByteStreams;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.elasticsearch.xcontent.DeprecationHandler;
import org.elasticsearch.xcontent.NamedXContentRegistry;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.xcontent.XContentParser;
import org.elasticsearch.xcontent.json.JsonXContent;
import org.yaml.snakeyaml.Yaml;

public class ElasticsearchStandIn {
    private final Map<?, ?> documents;
    private HttpServer server;

    /** documents: index -> id -> source; a source may hold _visibility, a list of authorisations. */
    public ElasticsearchStandIn(Map<?, ?> documents) {
        this.documents = documents;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("Usage: ElasticsearchStandIn <port> <documents.yml>");
            System.exit(2);
        }
        Map<?, ?> documents;
        try (Reader reader = Files.newBufferedReader(Paths.get(args[1]))) {
            documents = new Yaml().load(reader);
        }
        int port = new ElasticsearchStandIn(documents == null ? Collections.emptyMap() : documents).start(Integer.parseInt(args[0]));
        System.out.println("Elasticsearch stand-in listening on http://127.0.0.1:" + port);
    }

    /** Starts serving on 127.0.0.1 (port 0 picks a free port) and returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String[] path = exchange.getRequestURI().getPath().split("/");
        int status = 200;
        Map<String, Object> response;
        try {
            if (path.length == 0 && method.equals("GET")) {
                response = info();
            } else if (path.length == 3 && path[2].equals("_search") && (method.equals("POST") || method.equals("GET"))) {
                byte[] body = ByteStreams.toByteArray(exchange.getRequestBody());
                response = search(path[1], body.length == 0 ? Collections.emptyMap() : parse(body));
            } else {
                throw new Failure(400, "illegal_argument_exception",
                        "no handler found for uri [" + exchange.getRequestURI() + "] and method [" + method + "]");
            }
        } catch (Failure e) {
            status = e.status;
            response = error(e.status, e.type, e.getMessage());
        } catch (RuntimeException | IOException e) {
            status = 400;
            response = error(400, "parsing_exception", String.valueOf(e.getMessage()));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (XContentBuilder builder = new XContentBuilder(JsonXContent.jsonXContent, bytes)) {
            builder.map(response);
        }
        exchange.getResponseHeaders().set("X-Elastic-Product", "Elasticsearch");
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.size());
        exchange.getResponseBody().write(bytes.toByteArray());
        exchange.close();
    }

    private static Map<String, Object> parse(byte[] body) throws IOException {
        try (XContentParser parser = JsonXContent.jsonXContent.createParser(NamedXContentRegistry.EMPTY,
                DeprecationHandler.THROW_UNSUPPORTED_OPERATION, body)) {
            return parser.map();
        }
    }

    private static Map<String, Object> info() {
        Map<String, Object> version = map("number", "7.17.29", "build_flavor", "default", "build_type", "tar",
                "build_hash", "standin", "build_date", "2025-06-19T00:00:00Z", "build_snapshot", false,
                "lucene_version", "8.11.3", "minimum_wire_compatibility_version", "6.8.0",
                "minimum_index_compatibility_version", "6.0.0-beta1");
        return map("name", "standin", "cluster_name", "standin", "cluster_uuid", "_na_", "version", version,
                "tagline", "You Know, for Search");
    }

    private Map<String, Object> search(String indices, Map<String, Object> body) {
        long start = System.currentTimeMillis();
        // Only query, from and size are accepted in the body. Elasticsearch also takes keys such
        // as sort, _source, aggs and track_total_hits, which give a 400 parsing_exception here.
        keys(body, "search", "query", "from", "size");
        List<String> matched = new ArrayList<>();
        for (String index : indices.split(",")) {
            Pattern pattern = Pattern.compile(Arrays.stream(index.split("\\*", -1)).map(Pattern::quote).collect(Collectors.joining(".*")));
            List<String> found = documents.keySet().stream().map(String::valueOf)
                    .filter(name -> pattern.matcher(name).matches() && !matched.contains(name)).collect(Collectors.toList());
            if (found.isEmpty() && !index.contains("*")) {
                throw new Failure(404, "index_not_found_exception", "no such index [" + index + "]");
            }
            matched.addAll(found);
        }
        List<Map<String, Object>> hits = new ArrayList<>();
        for (String index : matched) {
            for (Map.Entry<?, ?> document : ((Map<?, ?>) documents.get(index)).entrySet()) {
                String id = String.valueOf(document.getKey());
                Map<?, ?> source = (Map<?, ?>) document.getValue();
                Double score = body.get("query") == null ? Double.valueOf(1.0) : score(body.get("query"), id, source);
                if (score != null) {
                    hits.add(map("_index", index, "_type", "_doc", "_id", id, "_score", score, "_source", source));
                }
            }
        }
        hits.sort((a, b) -> Double.compare((Double) b.get("_score"), (Double) a.get("_score")));
        int from = ((Number) body.getOrDefault("from", 0)).intValue();
        // from and size are not checked against a result window. Elasticsearch rejects from + size
        // above index.max_result_window, which is 10000 by default.
        int size = ((Number) body.getOrDefault("size", 10)).intValue();
        // The hit total is always exact, with relation eq. Elasticsearch stops counting at 10000
        // by default and then reports gte.
        return map("took", System.currentTimeMillis() - start, "timed_out", false,
                "_shards", map("total", matched.size(), "successful", matched.size(), "skipped", 0, "failed", 0),
                "hits", map("total", map("value", hits.size(), "relation", "eq"),
                        "max_score", hits.isEmpty() ? null : hits.get(0).get("_score"),
                        "hits", hits.subList(Math.min(from, hits.size()), Math.min(from + size, hits.size()))));
    }

    /** The score of a document for the query, null when it does not match. */
    @SuppressWarnings("unchecked")
    private static Double score(Object query, String id, Map<?, ?> source) {
        if (!(query instanceof Map) || ((Map<?, ?>) query).size() != 1) {
            throw new Failure(400, "parsing_exception", "[_na] query malformed, must hold exactly one query");
        }
        Map.Entry<String, Object> entry = ((Map<String, Object>) query).entrySet().iterator().next();
        Map<String, Object> clause = (Map<String, Object>) entry.getValue();
        double boost = ((Number) clause.getOrDefault("boost", 1.0)).doubleValue();
        switch (entry.getKey()) {
            case "bool":
                // Only must and filter clauses are read. Elasticsearch also accepts should,
                // must_not and minimum_should_match, which are rejected here as unknown fields.
                keys(clause, "bool", "must", "filter", "boost", "adjust_pure_negative");
                for (Object filter : list(clause.get("filter"))) {
                    if (score(filter, id, source) == null) {
                        return null;
                    }
                }
                double sum = 0;
                for (Object must : list(clause.get("must"))) {
                    Double mustScore = score(must, id, source);
                    if (mustScore == null) {
                        return null;
                    }
                    sum += mustScore;
                }
                return sum * boost;
            case "ids":
                keys(clause, "ids", "values", "boost");
                return list(clause.get("values")).stream().map(String::valueOf).anyMatch(id::equals) ? boost : null;
            case "terms":
                for (Map.Entry<String, Object> terms : clause.entrySet()) {
                    if (!terms.getKey().equals("boost")) {
                        List<String> wanted = list(terms.getValue()).stream().map(String::valueOf).collect(Collectors.toList());
                        // The field is read only as a top-level key of the source, with no mapping
                        // or analysis. Elasticsearch resolves dotted paths into objects and
                        // matches terms against the indexed tokens.
                        return list(source.get(terms.getKey())).stream().map(String::valueOf).anyMatch(wanted::contains) ? boost : null;
                    }
                }
                throw new Failure(400, "parsing_exception", "[terms] query requires a field");
            // Only bool, ids and terms are known here. Other Elasticsearch queries, such as match
            // or range, end in this error.
            default:
                throw new Failure(400, "parsing_exception", "unknown query [" + entry.getKey() + "]");
        }
    }

    private static void keys(Map<String, Object> map, String name, String... allowed) {
        for (String key : map.keySet()) {
            if (!Arrays.asList(allowed).contains(key)) {
                throw new Failure(400, "parsing_exception", "[" + name + "] unknown field [" + key + "]");
            }
        }
    }

    private static List<?> list(Object value) {
        return value == null ? Collections.emptyList() : value instanceof List ? (List<?>) value : Collections.singletonList(value);
    }

    private static Map<String, Object> error(int status, String type, String reason) {
        Map<String, Object> cause = map("type", type, "reason", reason);
        return map("error", map("root_cause", Collections.singletonList(cause), "type", type, "reason", reason), "status", status);
    }

    private static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put(keyValues[i].toString(), keyValues[i + 1]);
        }
        return map;
    }

    private static class Failure extends RuntimeException {
        private final int status;
        private final String type;

        Failure(int status, String type, String reason) {
            super(reason);
            this.status = status;
            this.type = type;
        }
    }
}
