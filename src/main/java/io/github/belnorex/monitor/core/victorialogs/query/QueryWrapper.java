package io.github.belnorex.monitor.core.victorialogs.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/**
 * LogsQL 过滤条件构造器。Every field name and value is quoted, so no value changes the query.
 */
public class QueryWrapper {

    private final List<String> filters = new ArrayList<>();

    public static QueryWrapper create() {
        return new QueryWrapper();
    }

    /**
     * Adds a phrase filter on the field when the condition is true.
     */
    public QueryWrapper and(String field, String value, boolean condition) {
        if (condition) {
            filters.add(quoteValue(field) + ":" + quoteValue(value));
        }
        return this;
    }

    /**
     * Adds an exact-match filter on the field.
     */
    public QueryWrapper andExact(String field, String value) {
        return andExact(field, value, true);
    }

    /**
     * Adds an exact-match filter on the field when the condition is true.
     */
    public QueryWrapper andExact(String field, String value, boolean condition) {
        if (condition) {
            filters.add(quoteValue(field) + ":=" + quoteValue(value));
        }
        return this;
    }

    /**
     * Adds a filter that the field equals one of the values.
     */
    public QueryWrapper andIn(String field, Collection<String> values) {
        filters.add(quoteValue(field) + ":in(" + values.stream().map(QueryWrapper::quoteValue).collect(Collectors.joining(",")) + ")");
        return this;
    }

    /**
     * Adds a filter that the field contains the value when the condition is true.
     */
    public QueryWrapper andContains(String field, String value, boolean condition) {
        if (condition) {
            filters.add(quoteValue(field) + ":*" + quoteValue(value) + "*");
        }
        return this;
    }

    /**
     * The filters joined so that all of them must hold; empty when there is none.
     */
    public String toSQL() {
        return String.join(" ", filters);
    }

    /**
     * Wraps the value in double quotes for LogsQL, escaping backslash, quote, newline
     * and carriage return. Null becomes "" (empty quotes).
     */
    public static String quoteValue(String value) {
        String text = value == null ? "" : value;
        StringBuilder sb = new StringBuilder(text.length() + 2);
        sb.append('"');
        for (char c : text.toCharArray()) {
            switch (c) {
                case '\\':
                    sb.append("\\\\");
                    break;
                case '"':
                    sb.append("\\\"");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                default:
                    sb.append(c);
            }
        }
        sb.append('"');
        return sb.toString();
    }
}
