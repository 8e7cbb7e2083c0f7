// Stand-in for bdp's VisibilityCombiner: joins visibility expressions with one operator.
package bdp.visibility;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

public final class VisibilityCombiner {
    private final String operator;

    private VisibilityCombiner(String operator) {
        this.operator = operator;
    }

    public static VisibilityCombiner withAnd() {
        return new VisibilityCombiner("&");
    }

    public static VisibilityCombiner withOr() {
        return new VisibilityCombiner("|");
    }

    public String combine(Iterable<String> visibilities) {
        Set<String> distinct = new LinkedHashSet<>();
        visibilities.forEach(visibility -> {
            if (visibility != null && !visibility.isEmpty()) {
                distinct.add(visibility);
            }
        });
        if (distinct.size() == 1) {
            return distinct.iterator().next();
        }
        return distinct.stream()
                .map(visibility -> visibility.matches(".*[&|].*") ? "(" + visibility + ")" : visibility)
                .collect(Collectors.joining(operator));
    }
}
