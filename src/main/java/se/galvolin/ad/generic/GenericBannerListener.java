/*
 * Load and failure notifications for a GenericBanner, with no error detail.
 */
package se.galvolin.ad.generic;

public interface GenericBannerListener {
    void onLoad();
    void onFailed();
}
