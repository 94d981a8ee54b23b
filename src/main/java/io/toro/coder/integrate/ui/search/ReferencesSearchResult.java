/*
 * Builds the summary label for a references search result that maps each Integrate instance name
 * to its ReferenceSearchResult. The map keeps the order in which entries were put in, and the
 * label follows that order.
 */
package io.toro.coder.integrate.ui.search;

import io.toro.integrate.core.search.code.ReferenceSearchResult;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class ReferencesSearchResult extends CoderSearchResult<ReferencesSearchQuery, Map<String, ReferenceSearchResult>> {

    public ReferencesSearchResult(ReferencesSearchQuery query) {
        super(query);
        this.results = new LinkedHashMap<>();
    }

    @Override
    protected String computeLabel() {
        StringBuilder builder = new StringBuilder();
        if (!results.isEmpty()) {
            Iterator<Map.Entry<String, ReferenceSearchResult>> iter = results.entrySet().iterator();
            // Safe to call next() first because the map is non-empty here; entries become "'name'
            // N matches" joined by ", ", e.g. "'dev' 5 matches".
            while (true) {
                Map.Entry<String, ReferenceSearchResult> entry = iter.next();
                builder.append("'").append(entry.getKey()).append("' ")
                        .append(entry.getValue().totalMatches()).append(" matches");
                if (iter.hasNext()) {
                    builder.append(", ");
                } else {
                    break;
                }
            }
        } else {
            // An empty map gives "0 matches".
            builder.append("0 matches");
        }
        return builder.toString();
    }

}
