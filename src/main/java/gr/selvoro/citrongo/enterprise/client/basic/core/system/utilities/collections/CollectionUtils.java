/*
 * Small static helpers for searching collections: find returns the first element that a Predicate
 * accepts, and containsAny tells whether two collections share any element.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.system.utilities.collections;

import java.util.Collection;

public class CollectionUtils {
    /**
     * A null collection, a null predicate and no match all give null, so a matching null element
     * cannot be told apart from no match; the loop stops at the first hit, so later matches are
     * never evaluated.
     */
    public static <T> T find(final Iterable<T> collection, final Predicate<? super T> predicate) {
        T result = null;
        if (collection != null && predicate != null) {
            for (final T element : collection) {
                if (predicate.evaluate(element)) {
                    result = element;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Membership is tested through contains on the collection that is not being iterated. Both
     * arguments must be non-null, since their sizes are read first. When the sizes are equal,
     * coll2 is the one iterated.
     */
    public static boolean containsAny(final Collection<?> coll1, final Collection<?> coll2) {
        boolean result = false;
        // Iterate over the smaller collection
        if (coll1.size() < coll2.size()) {
            for (final Object obj : coll1) {
                if (coll2.contains(obj)) {
                    result = true;
                    break;
                }
            }
        } else {
            for (final Object obj : coll2) {
                if (coll1.contains(obj)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }
}
