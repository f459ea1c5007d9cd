// Stand-in for the ads SDK (a placeholder banner): not the service's own code.
package com.google.android.gms.ads.doubleclick;

/** Stand-in for the ad request of the ads SDK (ads are not rebuilt here): it carries nothing. */
public class PublisherAdRequest {
    public static class Builder {
        public PublisherAdRequest build() { return new PublisherAdRequest(); }
    }
}
