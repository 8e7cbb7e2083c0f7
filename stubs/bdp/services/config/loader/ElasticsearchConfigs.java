// Stand-in for the bdp services' ElasticsearchConfigs: builds a client from settings[prefix].elasticsearch.connection.
package bdp.services.config.loader;

import java.util.Arrays;
import java.util.Map;

import org.apache.http.HttpHost;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestHighLevelClient;

public class ElasticsearchConfigs {
    public static RestHighLevelClient getClient(String prefix, Map settings) {
        Object connection = settings;
        for (String key : Arrays.asList(prefix, "elasticsearch", "connection")) {
            connection = connection instanceof Map ? ((Map) connection).get(key) : null;
        }
        if (!(connection instanceof Map)) {
            throw new RuntimeException("Missing Elasticsearch settings: " + prefix + ".elasticsearch.connection");
        }
        int port = Integer.parseInt(setting((Map) connection, "elasticsearchPort"));
        HttpHost[] hosts = Arrays.stream(setting((Map) connection, "elasticsearchHosts").split(","))
                .map(host -> new HttpHost(host.trim(), port, "http"))
                .toArray(HttpHost[]::new);
        // daemon threads, so that a client nobody closes does not keep the JVM alive
        return new RestHighLevelClient(RestClient.builder(hosts).setHttpClientConfigCallback(builder -> builder.setThreadFactory(runnable -> {
            Thread thread = new Thread(runnable);
            thread.setDaemon(true);
            return thread;
        })));
    }

    private static String setting(Map connection, String key) {
        if (connection.get(key) == null) {
            throw new RuntimeException("Missing Elasticsearch setting: " + key);
        }
        return connection.get(key).toString();
    }
}
