/*
 * Holds the property keys for service packages, with static helpers that build package services
 * and read a resource's package id. Each provider or service call constructs a new
 * ServicePackageServiceImpl over the given PropertyService.
 */
package dk.jalrolix.dispatch.servicepackage;

import dk.jalrolix.dispatch.feature.FeatureConfigurationMonitor;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.servicepackage.impl.ServicePackageImpl;
import dk.jalrolix.dispatch.servicepackage.impl.ServicePackageServiceImpl;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.Version;

import java.util.Map;
import java.util.Optional;

public class ServicePackageUtil {

    public static final String PROPERTY_SERVICE_PACKAGE = "servicePackage";
    public static final String PROPERTY_PACKAGE_OWNER = "servicePackageOwner";
    /**
     * Same string as PROPERTY_SERVICE_PACKAGE, but used as the feature id passed to the property
     * service's feature monitor.
     */
    public static final String PROPERTYSET_FEATURE_ID = "servicePackage";

    public static FeatureConfigurationMonitor getFeatureConfigurationMonitor(PropertyService propertyService) {
        return propertyService.getFeatureMonitor(PROPERTYSET_FEATURE_ID);
    }

    public static ResourceProvider<ServicePackage> getServicePackageProvider(PropertyService propertyService) {
        return new ServicePackageServiceImpl(propertyService);
    }

    public static ServicePackageService getServicePackageService(PropertyService propertyService) {
        return new ServicePackageServiceImpl(propertyService);
    }

    public static ServicePackage getServicePackage(ResourceProvider<ServicePackage> service, AbstractResource v) {
        String id = getServicePackageId(v);
        // A resource without a package id yields null without calling the provider.
        return id != null ? service.getResource(id) : null;
    }

    public static boolean hasServicePackage(AbstractResource r) {
        // A curaId starting with CarePlan/ also counts as having a package, even with no package
        // id. A missing curaId becomes an empty string and fails the prefix test.
        return getServicePackageId(r) != null || Optional.ofNullable(r.getProperty("curaId")).orElse("").startsWith("CarePlan/");
    }

    public static String getServicePackageId(AbstractResource r) {
        return r.getProperty(PROPERTY_SERVICE_PACKAGE);
    }

    public static ServicePackage createServicePackage(String id, String name, Map<String, String> prop) {
        // Packages created here carry the null version.
        return new ServicePackageImpl(id, name, prop, Version.getNullVersion());
    }
}
