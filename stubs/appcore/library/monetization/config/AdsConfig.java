// Stand-in for the ads framework's configuration type (not served by any registry): the type that
// BaseAdsActivity.createAdsConfig returns.
package appcore.library.monetization.config;

public interface AdsConfig {
}
