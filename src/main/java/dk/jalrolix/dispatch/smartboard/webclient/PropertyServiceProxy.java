/*
 * Client-side proxy for property sets that relies on the generic service proxy for fetching and
 * also hands out two kinds of shared helpers: one configuration monitor per feature id and one
 * property resource service per requested class. Both are held in concurrent maps and created
 * through computeIfAbsent, so repeated requests with the same key get the instance made by the
 * first request.
 */
package dk.jalrolix.dispatch.smartboard.webclient;

import dk.jalrolix.dispatch.feature.FeatureConfigurationMonitor;
import dk.jalrolix.dispatch.property.PropertyResourceService;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.property.PropertySet;
import dk.jalrolix.dispatch.smartboard.webclient.generic.GenericServiceProxy;
import dk.jalrolix.dispatch.util.PropertyUtils;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.web.WebClient;
import dk.jalrolix.dispatch.webservices.utils.ResourceJSONUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

public class PropertyServiceProxy extends GenericServiceProxy<PropertySet> implements WebClient, PropertyService {

        private Map<String, FeatureConfigurationMonitor> featurMonitors = new ConcurrentHashMap<>();
        private final Map<Class<? extends PropertyResourceService<?>>, PropertyResourceService<?>> propertyResourceServices = new ConcurrentHashMap<>();

        public PropertyServiceProxy(String host, ResourceJSONUtil<PropertySet> util) {
                super(host, util);
        }

        @Override
        public Class<? extends AbstractResource> getResourceType() {
                return PropertySet.class;
        }

        public PropertyUtils getEnvironmentPropertyUtils() {
                return PropertyUtils.getClientPropertyUtils();
        }

        @Override
        public FeatureConfigurationMonitor getFeatureMonitor(String featureId) {
                // The monitor is built with this proxy as its property service, so every feature
                // monitor reads through the same proxy.
                return featurMonitors.computeIfAbsent(featureId,
                                x -> new FeatureConfigurationMonitor(this, featureId));
        }

        @SuppressWarnings("unchecked")
        public <R extends PropertyResourceService<?>> R getPropertyResourceService(Class<R> type,
                        Supplier<R> supplier) {
                // The first supplier given for a type decides the stored instance; suppliers
                // passed on later calls for that type are not invoked.
                var service = propertyResourceServices.computeIfAbsent(type, x -> supplier.get());
                return (R) service;
        }
}
