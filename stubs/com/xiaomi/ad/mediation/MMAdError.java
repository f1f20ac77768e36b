// Stand-in for the Xiaomi MiMo ad SDK (an ad service, not rebuilt): why a load or a show failed.
package com.xiaomi.ad.mediation;

public class MMAdError {
    public static final int NO_AD_UNIT = -300;

    public final int errorCode;
    public final String errorMessage;

    public MMAdError(int errorCode) {
        this(errorCode, "error " + errorCode);
    }

    public MMAdError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }
}
