/*
 * Builds one tenant's property, database, resource-group, geolocation, customer and
 * service-agreement services under a temporary home folder, writes a two-row spreadsheet export
 * for one route, runs the importer on it and checks the service agreements it creates for the
 * customer. The services are loaded in dependency order, each taking the ones loaded before it,
 * and each is activated before the import runs.
 */
package dk.jalrolix.dispatch.planning.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dk.au.perpos.core.database.DatabaseService;
import dk.au.perpos.core.database.impl.DatabaseServiceLoader;
import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceAgreementService;
import dk.jalrolix.dispatch.admin.impl.ServiceAgreementServiceLoader;
import dk.jalrolix.dispatch.core.loader.ServerModule;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.customer.CustomerService;
import dk.jalrolix.dispatch.customer.impl.CustomerServiceLoader;
import dk.jalrolix.dispatch.location.GeoLocationService;
import dk.jalrolix.dispatch.location.impl.GeoLocationServiceLoader;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.property.impl.PropertyServiceLoader;
import dk.jalrolix.dispatch.resource.ResourceGroup;
import dk.jalrolix.dispatch.resource.ResourceGroupService;
import dk.jalrolix.dispatch.resourcegroup.impl.ResourceGroupServiceLoader;
import dk.jalrolix.dispatch.util.PropertyUtils;
import dk.jalrolix.dispatch.util.TenantExecutors;
import dk.jalrolix.dispatch.version.ExternalResource;
import dk.jalrolix.dispatch.version.Version;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A route's export loaded into the tenant's services wired as TenantManager wires them, over SQLite in a temp folder.
 */
class ImporterKorselskontoretTest {

    /**
     * The tenant name that is approved, bound to the thread and used to look up the tenant's
     * properties.
     */
    private static final String TENANT = "korseltest";

    /**
     * Static so one folder serves the whole class; the test points user.home at it.
     */
    @TempDir
    static Path home;

    @AfterAll
    static void clearTenant() {
        // Removes the tenant binding set in the test, so later tests on the same thread do not run
        // under this tenant.
        TenantExecutors.clearTenantThreadContext();
    }

    @Test
    void rowWhoseAddressStartsWithOneWordIsImported() throws Exception {
        // Set before any tenant properties or services are loaded, so they resolve under the
        // temporary folder.
        System.setProperty("user.home", home.toString());
        TenantExecutors.addApprovedTenant(TENANT);
        TenantExecutors.setTenantThreadContext(TENANT);
        PropertyUtils propertyUtils = PropertyUtils.getTenantPropertyUtils(TENANT);
        DatabaseService db = DatabaseServiceLoader.load(propertyUtils);
        PropertyService ps = PropertyServiceLoader.load(propertyUtils, db);
        ((ServerModule) ps).activate();
        ResourceGroupService rgroups = ResourceGroupServiceLoader.load(db, ps);
        GeoLocationService gls = GeoLocationServiceLoader.load(ps, db);
        CustomerService cs = CustomerServiceLoader.load(db, gls, ps);
        ServiceAgreementService sas = ServiceAgreementServiceLoader.load(db, gls, cs, ps);
        // The database is activated ahead of the services built on it, then the rest in the order
        // they were loaded.
        for (Object service : List.of(db, rgroups, gls, cs, sas)) {
            ((ServerModule) service).activate();
        }
        // The group's name matches the route prefix of the export's file name written below.
        ResourceGroup vogn = new ResourceGroup("vogn18", Map.of("name", "Vogn18"), Version.getNullVersion());
        rgroups.setResource(vogn, rgroups.getVersionModifierFactory().getVersionModifier(vogn, Version.Users.service));

        // The drive to the day centre and home again; the day centre's address is one word
        File file = home.resolve("Vogn18-04.10.2021.xlsx").toFile();
        try (XSSFWorkbook workbook = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
            Sheet sheet = workbook.createSheet();
            // A header row, then two rows for the same customer reference with activities 0 and 1;
            // the second address is a time followed by a single word.
            String[][] rows = {{"Kundenavn", "Aktivitet", "Address"}, {"Anna Hansen - 1", "0", "Hovedgaden 4 6000, Kolding"},
                    {"Anna Hansen - 1", "1", "09:00 Dagcentret"}};
            for (int i = 0; i < rows.length; i++) {
                Row row = sheet.createRow(i);
                for (int j = 0; j < rows[i].length; j++) {
                    row.createCell(j).setCellValue(rows[i][j]);
                }
            }
            workbook.write(out);
        }

        try (ImporterKorselskontoret importer = new ImporterKorselskontoret(rgroups, cs, gls, sas)) {
            importer.loadKorsel(file);
        }

        // The importer stores the customer name cell as the customer's external reference.
        Customer anna = cs.getResources().stream().filter(c -> "Anna Hansen - 1".equals(ExternalResource.getExternalReference(c)))
                .findFirst().orElseThrow();
        // Two agreements are expected for the customer; sorting in reverse order puts the
        // description starting with P before the one starting with A, which makes the comparison
        // independent of storage order.
        assertEquals(List.of("P\u00e5: Hjem\u2192Hovedgaden", "Af: Hjem\u2192Hovedgaden"), sas.getResourcesBySource(Customer.class,
                anna.getId()).stream().map(ServiceAgreement::getDescription).sorted(java.util.Comparator.reverseOrder()).toList());
    }
}
