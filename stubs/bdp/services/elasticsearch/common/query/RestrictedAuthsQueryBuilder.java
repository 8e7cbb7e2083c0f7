// Stand-in for the bdp services' RestrictedAuthsQueryBuilder: keeps only documents whose _visibility is among the auths.
package bdp.services.elasticsearch.common.query;

import java.util.Collection;

import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;

public class RestrictedAuthsQueryBuilder {
    public static QueryBuilder restricted(QueryBuilder query, Collection<String> auths) {
        return QueryBuilders.boolQuery().must(query).filter(QueryBuilders.termsQuery("_visibility", auths));
    }
}
