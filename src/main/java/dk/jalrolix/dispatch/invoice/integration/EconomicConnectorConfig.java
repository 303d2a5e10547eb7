package dk.jalrolix.dispatch.invoice.integration;

import dk.jalrolix.dispatch.feature.FeatureConfigurationMonitor;

/**
 * The configuration for connecting to an Economic (e-conomic.dk account)
 *
 * @param baseUrl               The base URL of the Economic API, eg. https://restapi.e-conomic.com
 * @param appToken              The app authentication token given by e-conomic to authenticate the application
 * @param agreementGrantToken   The agreement grant token given by e-conomic to give access to the agreement at hand
 */
public final class EconomicConnectorConfig {
    /**
     * Connection values are fixed at construction; the int settings below are looked up on each
     * call.
     */
    private final String baseUrl;
    private final String appToken;
    private final String agreementGrantToken;

    /**
     * Each getter passes its fallback to the monitor: payment terms 1, VAT zone 1, layout 21,
     * product 1, unit 2. Changing a feature value takes effect on the next invoice without
     * rebuilding this object.
     */
    private FeatureConfigurationMonitor featureMonitor;

    public EconomicConnectorConfig(String baseUrl, String appToken, String agreementGrantToken, FeatureConfigurationMonitor feature) {
        this.baseUrl = baseUrl;
        this.appToken = appToken;
        this.agreementGrantToken = agreementGrantToken;
        this.featureMonitor = feature;
    }

    public String baseUrl() {
        return baseUrl;
    }

    public String appToken() {
        return appToken;
    }

    public String agreementGrantToken() {
        return agreementGrantToken;
    }

    public int defaultPaymentTerms() {
        return featureMonitor.getInteger("economicConnectorDefaultPaymentTerms",1);
    }
    public int vatZoneNumber() {
        return featureMonitor.getInteger("economicConnectorVatZoneNumber",1);
    }
    public int defaultLayoutNumber() {
        return featureMonitor.getInteger("economicConnectorDefaultLayoutNumber",21);
    }
    public int defaultProductNumber() {
        return featureMonitor.getInteger("economicConnectorDefaultProductNumber",1);
    }
    public int defaultUnitNumber() {
        return featureMonitor.getInteger("economicConnectorDefaultUnitNumber",2);
    }

}
