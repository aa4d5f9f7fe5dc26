/*
 * Single-method test that CollectionUtils.find applies to each element.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.system.utilities.collections;

public interface Predicate<T> {
    boolean evaluate(T object);
}
