// Stand-in for the document engine's licence check (a licence server): it always refuses.
package com.valrofen.tgv;

import android.content.Context;

public class DRMChecker {
    /** The status given when no valid licence is held. */
    public static final int STATUS_NOT_LICENSED = 1;

    public interface DRMCallback {
        void noValidLicense(int status);

        void validLicense();

        void noCheckMade();
    }

    public DRMChecker(Context context) {
    }

    public void doCheck(DRMCallback callback) {
        if (callback != null) {
            callback.noValidLicense(STATUS_NOT_LICENSED);
        }
    }

    public void cleanUp() {
    }
}
