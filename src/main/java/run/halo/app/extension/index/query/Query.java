package run.halo.app.extension.index.query;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * A condition on an extension's JSON form.
 */
@FunctionalInterface
public interface Query {

    boolean matches(JsonNode extension);
}
