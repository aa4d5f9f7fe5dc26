package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.storage;

/**
 * Placeholder for local persistent storage; not implemented.
 */
public class VMPersistentStorage {
}
