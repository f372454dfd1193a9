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
 * Operators (case-insensitive): =, !=, <>, >, >=, <, <=, in, not in, like, not like, is null, is not null.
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
        if (!matches(found == null ? List.of() : found)) {
            return false;
        }
        for (QFilter other : ands) {
            if (!other.test(valuesOf)) {
                return false;
            }
        }
        return true;
    }

    private boolean matches(List<Object> found) {
        switch (cp) {
            case "is null":
                return found.isEmpty() || found.stream().anyMatch(v -> v == null);
            case "is not null":
                return found.stream().anyMatch(v -> v != null);
            case "not in":
                return found.stream().noneMatch(this::inValues);
            case "not like":
                return found.stream().noneMatch(this::like);
            default:
                return found.stream().anyMatch(this::matchesOne);
        }
    }

    private boolean matchesOne(Object v) {
        switch (cp) {
            case "=":
            case "==":
                return DataStore.same(v, value);
            case "!=":
            case "<>":
                return v != null && value != null && !DataStore.same(v, value);
            case ">":
                return v != null && value != null && DataStore.compare(v, value) > 0;
            case ">=":
                return v != null && value != null && DataStore.compare(v, value) >= 0;
            case "<":
                return v != null && value != null && DataStore.compare(v, value) < 0;
            case "<=":
                return v != null && value != null && DataStore.compare(v, value) <= 0;
            case "in":
                return inValues(v);
            case "like":
                return like(v);
            default:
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
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection<?> c) {
            list.addAll(c);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
        } else if (value != null) {
            list.add(value);
        }
        return list;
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
        if (value != null && value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
            return list.toString();
        }
        return String.valueOf(value);
    }
}
