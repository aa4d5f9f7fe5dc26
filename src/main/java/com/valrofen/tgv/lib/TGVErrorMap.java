/*
 * Lazily builds one shared map from TGVError codes to constants; synchronized getInstance prevents
 * duplicate creation.
 */
package com.valrofen.tgv.lib;

public final class TGVErrorMap extends TGVEnumMap<TGVError> {
    private static TGVErrorMap instance = null;

    private TGVErrorMap() {
        super(TGVError.class);
    }

    synchronized public static TGVErrorMap getInstance() {
        if (null == instance) {
            instance = new TGVErrorMap();
        }

        return instance;
    }
}
