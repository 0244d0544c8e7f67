/*
 * Holds one list row's image address and its width limit.
 */
package nu.ixvolin.library;

class AppImageInfo {
    final String url;
    final int maxWidth;

    public AppImageInfo(String url, int maxWidth) {
        this.url = url;
        this.maxWidth = maxWidth;
    }
}
