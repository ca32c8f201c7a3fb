/*
 * Builds the payment, ads and core service objects from an AppConfig, plus the main activity or
 * the Application. The factory keeps no state and every call constructs a new instance, so callers
 * decide whether to reuse one.
 */
package pl.weldevo.metaldetector.factory

import android.app.Application
import lib.core.base.activity.CoreMainActivity
import lib.core.base.config.AppConfig
import lib.core.payments.api.IPaymentsManager
import lib.core.services.core.CoreService
import pl.weldevo.gms.ads.AdsManager
import pl.weldevo.gms.payments.PaymentsManager

object ServiceFactory {

    /**
     * PaymentsManager factory
     */
    fun createPaymentsManager(coreMainActivity: CoreMainActivity, appConfig: AppConfig): IPaymentsManager {
        // Only the consumable SKU list is read from the config.
        return PaymentsManager(
            coreMainActivity,
            consumeableSkuList = appConfig.getConsumableSkuList()
        )
    }

    /**
     * AdsManager factory
     */
    fun createAdsManager(coreMainActivity: CoreMainActivity, appConfig: AppConfig): AdsManager {
        return AdsManager(coreMainActivity, appConfig = appConfig)
    }

    /**
     * CoreService factory
     */
    fun createCoreService(application: Application, appConfig: AppConfig): CoreService {
        // Takes the Application instead of an activity, unlike the other two factories.
        return CoreService(application = application, appConfig = appConfig)
    }
}
