/*
 * Builds the summary label for a text search result that maps each Integrate instance name to its
 * TextSearchResult, in insertion order.
 */
package io.toro.coder.integrate.ui.search;

import io.toro.integrate.core.search.code.TextSearchResult;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Search result for the Integrate text search
 *
 * @(#) IntegrateTextSearchResult.java
 *
 */
public class IntegrateTextSearchResult extends CoderSearchResult<IntegrateTextSearchQuery, Map<String, TextSearchResult>> {

    /**
     * The map is a LinkedHashMap, so the label lists instances in the order their results were put
     * in.
     */
    public IntegrateTextSearchResult(IntegrateTextSearchQuery query) {
        super(query);
        this.results = new LinkedHashMap<>();
    }

    @Override
    protected String computeLabel() {
        StringBuilder builder = new StringBuilder();
        if (!results.isEmpty()) {
            Iterator<Map.Entry<String, TextSearchResult>> iter = results.entrySet().iterator();
            // The loop is entered only for a non-empty map, so the first next() always has an
            // entry; each entry adds "'name' N matches", and entries are joined by ", ", e.g.
            // "'dev' 3 matches, 'prod' 1 matches".
            while (true) {
                Map.Entry<String, TextSearchResult> entry = iter.next();
                builder.append("'").append(entry.getKey()).append("' ")
                        .append(entry.getValue().totalMatches()).append(" matches");
                if (iter.hasNext()) {
                    builder.append(", ");
                } else {
                    break;
                }
            }
        } else {
            // With no instances the label is just "0 matches".
            builder.append("0 matches");
        }
        return builder.toString();
    }

}
