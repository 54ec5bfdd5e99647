package com.naver.glink.android.sdk.api.response;

/**
 * A video attached to an article: either one that the SDK's own player streams (vid), or one hosted
 * elsewhere, with an address for mobile and one for the desktop.
 */
public class ArticleMedia {
    public String vid;
    public String logoImage;
    public String externalVideoUrl;
    public String externalMobileVideoUrl;

    public boolean isExternalVideo(boolean mobile) {
        return getExternalVideoUrl(mobile) != null;
    }

    /**
     * The mobile address where one is given, else the desktop one.
     */
    public String getExternalVideoUrl(boolean mobile) {
        return (mobile && externalMobileVideoUrl != null) ? externalMobileVideoUrl : externalVideoUrl;
    }
}
