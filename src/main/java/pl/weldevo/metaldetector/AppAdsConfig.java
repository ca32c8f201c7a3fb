package pl.weldevo.metaldetector;

import appcore.library.monetization.config.AdsConfig;

/**
 * The ads configuration of the main screen, built once when it is created.
 */
public class AppAdsConfig implements AdsConfig {

    public AppAdsConfig(MainActivity activity) {
    }
}
