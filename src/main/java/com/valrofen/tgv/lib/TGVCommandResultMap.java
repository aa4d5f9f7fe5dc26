/*
 * Lazily builds one shared map from each TGVCommandResult code to its constant; synchronized
 * getInstance stops concurrent first calls from creating two.
 */
package com.valrofen.tgv.lib;

public final class TGVCommandResultMap extends TGVEnumMap<TGVCommandResult> {
    private static TGVCommandResultMap instance = null;

    private TGVCommandResultMap() {
        super(TGVCommandResult.class);
    }

    synchronized public static TGVCommandResultMap getInstance() {
        if (null == instance) {
            instance = new TGVCommandResultMap();
        }

        return instance;
    }
}
