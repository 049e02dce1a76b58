/*
 * Filters listed extensions by a query that the builder grows by chaining.
 */
package run.halo.app.extension;

import com.fasterxml.jackson.databind.JsonNode;

import run.halo.app.extension.index.query.Query;

/**
 * Which extensions a list takes: all queries must match.
 */
public class ListOptions {

    private final Query query;

    private ListOptions(Query query) {
        this.query = query;
    }

    public boolean matches(JsonNode extension) {
        // No query added means every extension matches.
        return query == null || query.matches(extension);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        private Query query;

        public Builder andQuery(Query other) {
            var current = query;
            // The new query runs only when the earlier ones match, and the lambda captures the
            // previous query, so options already built keep their own query.
            query = current == null ? other : node -> current.matches(node) && other.matches(node);
            return this;
        }

        public ListOptions build() {
            return new ListOptions(query);
        }
    }
}
