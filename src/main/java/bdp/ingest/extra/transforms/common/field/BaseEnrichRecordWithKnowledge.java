package bdp.ingest.extra.transforms.common.field;

import bdp.ingest.api.transform.MapFunction;
import bdp.ingest.transforms.common.DocumentUtilities;
import bdp.ingest.transforms.common.TransformUtilities;
import bdp.services.config.loader.ElasticsearchConfigs;
import bdp.services.elasticsearch.common.query.RestrictedAuthsQueryBuilder;

import com.google.common.base.MoreObjects;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adds knowledge from Elasticsearch during transformation using user-defined keys
 *
 * Optional Transform Settings:
 *      settings: map
 *          used to set up ES client based on whatever settings are provided by the map (host, path, port, etc)
 *      ignore-no-matches: boolean
 *          whether records without a matching document are ignored
 *          defaults to false
 *      cache-size: Long
 *          Maximum number of ids to store in the cache. Default 4000.
 *      cache-duration: Long(milliseconds)
 *          Time to store the gathered data with that id. Default 1 hour.
 *
 * Required Transform Settings:
 *      index: String
 *          index to query for data
 *      key-field: String
 *          a key used to find information in a doc. Field value will be used as the ID for ES query
 *      visibility: String
 *          a user-provided field value (represents a user's visibility levels that can be compared to a doc's visibility field during a query)
 *      missing-fields: List[String]/String
 *          fields to take from the retrieved document when they do not already exist locally
 *      ignore-fields: List[String]/String
 *          fields not taken from the retrieved document
 *
 *  Example usage:
 *  {
 *       "settings":{
 *          "elasticsearchHosts":"search.example",
 *          "elasticsearchPort":"8666",
 *          "elasticsearchType": "ivstat"
 *       },
 *       "index":"flows-collection*",
 *       "ignore-no-matches":"true",
 *       "key-field":"uID",
 *       "visibility":"U,S,S//NOFORN",
 *       "missing-fields":"users",
 *       "ignore-fields":[]
 *   }
 *
 *   The above settings should initialize the following:
 *      index = "flows-collection*'
 *      ignoreNoMatches = true
 *      key = "uID"
 *      visibility = "U,S,S//NOFORN"
 *      missingFields = "users" (as a list of 1 element)
 *
 *   Documents are looked up by id in the configured index, restricted to the configured visibility;
 *   the first hit is used as the source of additional data and lookups are cached by id.
 */


public abstract class BaseEnrichRecordWithKnowledge<T> implements MapFunction<T> {
    private static final Logger LOGGER = LoggerFactory.getLogger(BaseEnrichRecordWithKnowledge.class);

    protected final String INDEX_KEY = "index";
    protected final String VIS_KEY = "visibility";
    protected final String FIELD_KEY = "key-field";
    protected final String MISSING_FIELDS_KEY = "missing-fields";
    protected final String ELASTIC_IGNORE_KEY = "ignore-fields";
    protected final String DURATION = "cache-duration";
    protected final String MAX_SIZE = "cache-size";
    protected final String IGNORE_NO_MATCHES_KEY = "ignore-no-matches";

    protected boolean ignoreNoMatches = false;

    protected String index;
    protected String key;
    protected String visibility;
    protected List<String> missingFields = new ArrayList<>();
    protected List<String> elasticIgnoreFields = new ArrayList<>();
    protected LoadingCache<String, Map<String, ?>> idCache = null;
    public RestHighLevelClient client = null;

    @Override
    @SuppressWarnings("unchecked")
    public MapFunction<T> setConfig(Map map) {
        // A client is built only when "settings" is given; otherwise one must be supplied through
        // setClient before the first lookup.
        if (map.containsKey("settings")){
            client = buildClient(DocumentUtilities.addValues(new HashMap<>(), "TransformUtil.elasticsearch.connection", Collections.singleton(map.get("settings"))));
        }

        if (map.containsKey(INDEX_KEY)){
            this.index = map.get(INDEX_KEY).toString();
        }
        else{
            throw new RuntimeException("Missing value for field: " + INDEX_KEY);
        }

        if (map.containsKey(IGNORE_NO_MATCHES_KEY)){
            this.ignoreNoMatches = Boolean.parseBoolean(map.get(IGNORE_NO_MATCHES_KEY).toString());
        }

        if (map.containsKey(FIELD_KEY)){
            this.key = map.get(FIELD_KEY).toString();
        }
        else{
            throw new RuntimeException("Missing value for field: " + FIELD_KEY);
        }

        if (map.containsKey(VIS_KEY)){
            this.visibility = map.get(VIS_KEY).toString();
        }
        else{
            throw new RuntimeException("Missing value for field: " + VIS_KEY);
        }

        if (map.containsKey(MISSING_FIELDS_KEY)){
            // Fields are appended rather than replaced, so calling setConfig again adds to the
            // list from the earlier call.
            missingFields.addAll(TransformUtilities.extractSingleOrCollection(map, MISSING_FIELDS_KEY, this.getClass()));
        }
        else{
            throw new RuntimeException("Missing value for field: " + MISSING_FIELDS_KEY);
        }

        if (map.containsKey(ELASTIC_IGNORE_KEY)){
            elasticIgnoreFields.addAll(TransformUtilities.extractSingleOrCollection(map, ELASTIC_IGNORE_KEY, this.getClass()));
        }
        else{
            throw new RuntimeException("Missing value for field: " + ELASTIC_IGNORE_KEY);
        }

        // The cache is built only once. A later setConfig call keeps the first size and duration
        // and any cached entries, though new loads use the current index and visibility.
        if (idCache == null) {
            idCache = CacheBuilder.newBuilder()
                    .expireAfterWrite(Long.parseLong(MoreObjects.firstNonNull(map.get(DURATION), "3600000").toString()), TimeUnit.MILLISECONDS)
                    .maximumSize(Long.parseLong(MoreObjects.firstNonNull(map.get(MAX_SIZE), "4000").toString()))
                    .build(new CacheLoader<String, Map<String, ?>>() {
                        @Override
                        public Map<String, ?> load(String id) {
                            // If this returns null, the cache's get throws
                            // InvalidCacheLoadException and nothing is stored, so an id with no
                            // match or a failed search is looked up again on the next request.
                            return getDataById(id);
                        }
                    });
        }
        return this;
    }

    /**
     * Returns the source of the first hit, or null when there is no hit or the search throws.
     * Exceptions are logged and not rethrown.
     */
    private Map<String, ?> getDataById(String id) {
        try {
            SearchSourceBuilder builder = new SearchSourceBuilder()
                    .query(RestrictedAuthsQueryBuilder.restricted(QueryBuilders.idsQuery().addIds(id), Arrays.asList(visibility.split("\\W+"))));
            SearchResponse searchResponse = client.search(new SearchRequest(index).source(builder), RequestOptions.DEFAULT);
            SearchHit[] searchHits = searchResponse.getHits().getHits();

            if (searchHits.length <= 0) {
                return null;
            } else {
                return searchHits[0].getSourceAsMap();
            }
        } catch (Exception e) {
            LOGGER.warn(e.getMessage(), e);
            return null;
        }
    }


    private RestHighLevelClient buildClient(Map elasticSettings) {
        return ElasticsearchConfigs.getClient("TransformUtil", elasticSettings);
    }

    public void setClient(RestHighLevelClient esclient) {
        client = esclient;
    }
}
