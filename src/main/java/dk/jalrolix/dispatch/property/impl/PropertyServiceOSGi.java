/*
 * Connects the property service to a SQL-backed store and offers console commands for inspecting
 * it. On activation it opens a connection for PropertySet, wraps a PropertyDatabase in a
 * ResourceStorageCache of 2000 entries, registers the storage and connection with the bound
 * DatabaseService, and then hands the cache to the base service. bindDatabaseConnection must run
 * before activate, because activate calls the bound service. Deactivation stops the base service
 * first and then drops the cache, so a later activate builds a fresh one. The underscore-prefixed
 * methods list, reload and dump property sets.
 */
package dk.jalrolix.dispatch.property.impl;

import dk.jalrolix.dispatch.core.console.CommandInterpreter;
import dk.jalrolix.dispatch.core.console.CommandProvider;
import dk.jalrolix.dispatch.core.loader.ServerModule;
import dk.jalrolix.dispatch.database.ResourceStorageCache;
import dk.jalrolix.dispatch.database.sql.PropertyDatabase;
import dk.jalrolix.dispatch.database.sql.SQLDatabase;
import dk.jalrolix.dispatch.database.sql.SQLDatabaseFactory;
import dk.jalrolix.dispatch.property.PropertySet;
import dk.jalrolix.dispatch.util.PropertyUtils;
import dk.au.perpos.core.database.DatabaseService;

import java.io.IOException;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Implementation of the property service that allows information to be stored
 * at a central persistent location.
 */
public class PropertyServiceOSGi extends PropertyServiceImpl implements CommandProvider, ServerModule {

    private final Logger log = Logger.getLogger(getClass().getName());

    private DatabaseService databaseService;

    private ResourceStorageCache<PropertySet> dbPropertyCached;

    public PropertyServiceOSGi(PropertyUtils propertyUtils) {
        super(propertyUtils);
    }

    @Override
    public void activate() {

        // Activation builds the cache only when none exists, so a repeated activate while active
        // does nothing.
        if (dbPropertyCached == null) {
            SQLDatabase conn = SQLDatabaseFactory.getConnection(PropertySet.class, this);
            PropertyDatabase propertyStorage = new PropertyDatabase(conn);
            dbPropertyCached = new ResourceStorageCache<>(propertyStorage, getEnvironmentPropertyUtils());
            dbPropertyCached.setCacheSize(2000, null);
            // databaseService is set only by bindDatabaseConnection, so without a prior bind this
            // line throws NullPointerException.
            databaseService.activate(propertyStorage, conn);
            super.activate(dbPropertyCached, this);
        }

    }

    @Override
    public void deactivate() {
        super.deactivate();
        // Clearing the field lets the next activate pass its null check and rebuild the storage
        // chain.
        if (dbPropertyCached != null) {
            dbPropertyCached.deactivate();
            dbPropertyCached = null;
        }
    }

    protected void bindDatabaseConnection(DatabaseService conn) {
        databaseService = conn;
    }

    // OSGi commands

    public void _showPropertySets(CommandInterpreter ci) throws Exception {
        for (String pid : getResourceIds()) {
            ci.println(pid);
        }
    }

    public void _reloadPropertySet(CommandInterpreter ci) throws Exception {
        // An id that is not among the known resource ids only prints a message and returns without
        // reloading.
        String name = ci.nextArgument();
        if (!getResourceIds().contains(name)) {
            ci.println("property file " + name + " not found");
            return;
        }

        String s = "reload property file " + name;
        ci.println(s);
        log.info(s);
        reloadPropertySet(name);

    }

    public void _dumpPropertySet(CommandInterpreter ci) throws Exception {

        // The argument is a pattern passed to dumpPropertySet, and the ids it returns are echoed
        // comma-separated. An IOException is reported on the console only and is not logged; any
        // other exception propagates to the caller.
        String regex = ci.nextArgument();
        try {
            Set<String> ids = dumpPropertySet(regex);
            String s = "dumped property sets: " + String.join(",", ids);
            ci.println(s);
            log.info(s);
        } catch (IOException ex) {
            String s = "dump failed: " + ex.getMessage();
            ci.println(s);
        }

    }

    @Override
    public String getHelp() {
        // The command names here match the method names without their leading underscore.
        return "\n---Property Service --\n" + "\tshowPropertySets\n" + "\treloadPropertySet <property set id>\n"
                + "\tdumpPropertySet <property set regex>\n";
    }

}
