/*
 * Builds a UserAuthenticationImpl, binds the given database service, mailer and property service
 * to it in that order, and returns it typed only as the UserAuthenticationService interface.
 */
package dk.au.perpos.core.userauthentication.impl;

import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.mailer.Mailer;
import dk.au.perpos.core.database.DatabaseService;
import dk.au.perpos.core.userauthentication.UserAuthenticationService;

public class UserAuthenticationServiceLoader {
    public static UserAuthenticationService load(
            DatabaseService databaseService,
            Mailer mailer,
            PropertyService propertyService) {
        UserAuthenticationImpl service = new UserAuthenticationImpl();
        service.bindDatabaseConnection(databaseService);
        service.bindMailer(mailer);
        service.bindPropertyService(propertyService);
        return service;
    }
}
