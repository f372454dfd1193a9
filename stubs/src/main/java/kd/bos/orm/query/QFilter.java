// Stand-in for the host platform's kd.bos.orm.query.QFilter: a condition on an entity property plus ANDed conditions.
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.regex.Pattern;

import standin.DataStore;

/**
 * Operators (case-insensitive): =, >, <, in, like, is not null.
 * A property path may reach several values (through entry rows): the condition holds when any of them matches.
 */
public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property == null ? "" : property.trim();
        this.cp = cp == null ? "=" : cp.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
        this.value = value;
    }

    /** Adds a condition to this filter and returns this filter. */
    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    /** Adds a filter to this filter and returns this filter. */
    public QFilter and(QFilter other) {
        if (other != null && other != this) {
            ands.add(other);
        }
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Stand-in hook for the store: evaluates this filter, valuesOf giving every value a property path reaches. */
    public boolean test(Function<String, List<Object>> valuesOf) {
        List<Object> found = valuesOf.apply(property);
        if (found == null || found.stream().noneMatch(this::matchesOne)) {
            return false;
        }
        for (QFilter other : ands) {
            if (!other.test(valuesOf)) {
                return false;
            }
        }
        return true;
    }

    private boolean matchesOne(Object v) {
        switch (cp) {
            case "=":
                return DataStore.same(v, value);
            case ">":
                return v != null && value != null && DataStore.compare(v, value) > 0;
            case "<":
                return v != null && value != null && DataStore.compare(v, value) < 0;
            case "in":
                return inValues(v);
            case "like":
                return like(v);
            case "is not null":
                return v != null;
            default:
                // Any other operator, such as >= or <=, is refused here, and only when test runs,
                // not at construction; the platform's QFilter accepts those comparisons too.
                throw new IllegalArgumentException("Unsupported QFilter operator: " + cp);
        }
    }

    private boolean inValues(Object v) {
        for (Object candidate : candidates()) {
            if (DataStore.same(v, candidate)) {
                return true;
            }
        }
        return false;
    }

    private List<Object> candidates() {
        if (value instanceof Collection<?> c) {
            return new ArrayList<>(c);
        }
        if (value != null && value.getClass().isArray()) {
            return elements(value);
        }
        return value == null ? List.of() : List.of(value);
    }

    private boolean like(Object v) {
        if (v == null || value == null) {
            return false;
        }
        StringBuilder regex = new StringBuilder();
        for (char c : value.toString().toCharArray()) {
            if (c == '%') {
                regex.append(".*");
            } else if (c == '_') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL)
                .matcher(String.valueOf(v)).matches();
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        s.append(property).append(' ').append(cp);
        if (!cp.endsWith("null")) {
            s.append(' ').append(value instanceof String ? "'" + value + "'" : render(value));
        }
        for (QFilter other : ands) {
            s.append(" AND ").append(other.ands.isEmpty() ? other.toString() : "(" + other + ")");
        }
        return s.toString();
    }

    private static String render(Object value) {
        return value != null && value.getClass().isArray() ? elements(value).toString() : String.valueOf(value);
    }

    private static List<Object> elements(Object array) {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < Array.getLength(array); i++) {
            list.add(Array.get(array, i));
        }
        return list;
    }
}
