// Stand-in for Play Asset Delivery's pack state (the Play Store's delivery is not rebuilt).
package com.google.android.play.core.assetpacks;

public class AssetPackState {
    private final int status;
    private final long bytesDownloaded;
    private final long totalBytesToDownload;

    public AssetPackState(int status, long bytesDownloaded, long totalBytesToDownload) {
        this.status = status;
        this.bytesDownloaded = bytesDownloaded;
        this.totalBytesToDownload = totalBytesToDownload;
    }

    public int status() {
        return status;
    }

    public long bytesDownloaded() {
        return bytesDownloaded;
    }

    public long totalBytesToDownload() {
        return totalBytesToDownload;
    }
}
