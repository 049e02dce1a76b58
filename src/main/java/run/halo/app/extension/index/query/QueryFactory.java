/*
 * Builds queries reading a field of an extension's JSON by dotted path, turned into a JSON
 * pointer: spec.phone reads /spec/phone.
 */
package run.halo.app.extension.index.query;

import com.fasterxml.jackson.databind.JsonNode;

public enum QueryFactory {
    ;

    /**
     * The field at the dotted path, such as {@code spec.phone}, equals the value.
     */
    public static Query equal(String fieldPath, String value) {
        return node -> {
            var field = field(node, fieldPath);
            // A null value matches a missing or JSON null field; otherwise the field's text is
            // compared, so a number 5 equals "5".
            return value == null ? isNull(field) : !isNull(field) && value.equals(field.asText());
        };
    }

    public static Query isNull(String fieldPath) {
        return node -> isNull(field(node, fieldPath));
    }

    private static JsonNode field(JsonNode node, String fieldPath) {
        return node.at("/" + fieldPath.replace('.', '/'));
    }

    private static boolean isNull(JsonNode field) {
        return field.isMissingNode() || field.isNull();
    }
}
