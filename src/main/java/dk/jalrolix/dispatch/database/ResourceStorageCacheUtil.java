/*
 * Reads cache settings from properties. For each setting, a key specific to the resource type is
 * tried before a global key.
 */
package dk.jalrolix.dispatch.database;

import dk.jalrolix.dispatch.util.PropertyUtils;

import java.time.Duration;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

public class ResourceStorageCacheUtil {
    static final Logger log = Logger.getLogger(ResourceStorageCacheUtil.class.getName());

    private PropertyUtils propertyUtils;

    public ResourceStorageCacheUtil(PropertyUtils propertyUtils){
        this.propertyUtils = propertyUtils;
    }


    /**
     * The first key with a non-null value decides. For example, a type key of "false" wins over a
     * global "true", and with neither key set the result is true.
     */
    public boolean isFilterInitialResourceLoadingEnabled(String resourceType) {
        return Stream.of(
        		"dk.jalrolix.dispatch." + resourceType + ".filterInitialCacheLoading",
                "dk.jalrolix.dispatch.filterInitialCacheLoading")
        .map(key -> propertyUtils.getString(key, null))
        .filter(Objects::nonNull)
        .map(Boolean::parseBoolean)
        .findFirst()
        .orElse(true);
    }
    public Duration getExpireAfterAccessDuration(String resourceType) {
        return Stream.of(
                "dk.jalrolix.dispatch." + resourceType + ".cacheExpireAfter",
                "dk.jalrolix.dispatch.cacheExpireAfter")
                .map(key -> propertyUtils.getString(key, null))
                .filter(Objects::nonNull)
                .map(encoding -> {
                	try {
                		return Duration.parse(encoding);
                	} catch (Exception ex) {
                		log.log(Level.SEVERE, "Could not parse cacheExpireAfter, encoding="+encoding, ex);
                		// An unparseable value becomes zero, so the filter below drops it and the
                		// global key is tried next.
                		return Duration.ofMinutes(0);
                	}
                })
                .filter(d -> d.compareTo(Duration.ofMinutes(1)) >= 0)
                .findFirst()
                .orElse(null);
    }

}
