// Stand-in for the other version's ads library (not served by any registry): what an ad reports.
package pl.weldevo.netigenapi;

public interface AdCallback {
    void onAdClosed();

    void onAdFailed();
}
