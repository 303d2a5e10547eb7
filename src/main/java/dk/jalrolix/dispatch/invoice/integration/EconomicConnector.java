/*
 * Implements AccountingConnector against a remote accounting REST API through EconomicAPIClient by
 * turning domain objects into JSON payloads. createInvoiceCustomer posts a customer built from the
 * Customer and config values, then stores the returned id on that customer as the
 * "invoice.debitorId" property. createInvoice fetches the debtor's remote customer record, builds
 * one hours-based line per InvoiceCandidate and posts the result as an invoice draft. Errors while
 * building a payload, and failures from the client, are logged and rethrown as unchecked
 * exceptions.
 */
package dk.jalrolix.dispatch.invoice.integration;

import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.customer.CustomerService;
import dk.jalrolix.dispatch.debtor.DebtorService;
import dk.jalrolix.dispatch.invoice.InvoiceCandidate;
import dk.jalrolix.dispatch.invoice.InvoiceUtil;
import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.dispatch.version.VersionModifier;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EconomicConnector implements AccountingConnector {

    static final Logger logger = LoggerFactory.getLogger(EconomicConnector.class);

    private final EconomicConnectorConfig config;

    private final CustomerService customerService;

    private final EconomicAPIClient client;

    private final DebtorService debtorService;

    /**
     * The date at the end of each line description uses a two-digit day, a slash, a two-digit
     * month, a hyphen and a four-digit year; DateTimeFormatter is immutable, so one instance
     * serves every call.
     */
    private final DateTimeFormatter formatter  = DateTimeFormatter.ofPattern("dd/MM-yyyy");

    public EconomicConnector(EconomicConnectorConfig config, CustomerService customerService, DebtorService debtorService) {
        this.config = config;
        this.customerService = customerService;
        this.debtorService = debtorService;
        // The client is built once from the config's URL and tokens, while the numeric defaults
        // are read from the config again on every call.
        this.client = new EconomicAPIClient(config.baseUrl(), config.appToken(), config.agreementGrantToken());
    }

    @Override
    public String createInvoiceCustomer(Customer customer) {
        JSONObject jsonCustomer = new JSONObject();
        try {
            jsonCustomer.put("currency", "DKK");
            // The customer group is fixed at 1; payment terms and VAT zone come from feature
            // settings that default to 1.
            jsonCustomer.put("customerGroup", new JSONObject().put("customerGroupNumber",1));
            jsonCustomer.put("name", customer.getFullName());
            jsonCustomer.put("paymentTerms", new JSONObject().put("paymentTermsNumber",config.defaultPaymentTerms()));
            jsonCustomer.put("vatZone", new JSONObject().put("vatZoneNumber",config.vatZoneNumber()));
            jsonCustomer.put("address", customer.getAddress());
        } catch (JSONException e) {
            logger.error("Error creating JSON customer payload", e);
            throw new RuntimeException(e);
        }
        String jsonPayload = jsonCustomer.toString();
        try{
            // Every client failure, including the IllegalArgumentException for a 400 response, is
            // a RuntimeException, so the catch below logs it and rethrows it unchanged.
            String id = client.createCustomer(jsonPayload);
            // set the customer ID with modifier
            VersionModifier vm = customerService.getVersionModifierFactory().getVersionModifier(customer, Version.Users.service);
            customerService.setResourceProperty(customer.getId(), "invoice.debitorId", id,vm);

            return id;
        } catch (RuntimeException e) {
            logger.error("Error creating customer in Economic for customerID="+customer.getId(), e);
            throw e;
        }
    }

    /** Round a double to two decimals
     *
     * @param v The value to round
     * @return A value rounded to two decimals
     */
    protected static double roundTo2decimals(double v){
        // BigDecimal.valueOf works from the double's shortest decimal string, so 2.675 stays 2.675
        // and rounds HALF_UP to 2.68.
        return BigDecimal.valueOf(v).setScale(2,RoundingMode.HALF_UP).doubleValue();
    }

    @Override
    public String createInvoice(InvoiceContext context, List<InvoiceCandidate> invoiceCandidates) {
        // Fetched before the try, so a lookup failure propagates without the logging below; the
        // JSON is embedded whole as both customer and recipient.
        JSONObject customer = client.getCustomer(context.debtorId());
        JSONObject jsonInvoiceDraft = new JSONObject();
        try {
            JSONArray lines = new JSONArray();
            for(InvoiceCandidate invoiceCandidate : invoiceCandidates){
                // A debtor productNumber of "12:Cleaning" gives 12, while "12" alone, a missing
                // property or an unknown debtor falls back to the configured default.
                int productNumber = Optional.ofNullable(debtorService.getResource(invoiceCandidate.getDebtorId()))
                        .map( debtor -> debtor.getProperty("productNumber"))
                        // if productNumber is of form "number:text" then extract the number. Else use the default product number
                        .filter( s -> s.matches("\\d+:.+"))
                        .map( s -> Integer.valueOf(s.split(":")[0]))
                        .orElse(config.defaultProductNumber());

                JSONObject jsonInvoiceLine = new JSONObject();
                jsonInvoiceLine.put("product", new JSONObject().put("productNumber",String.valueOf(productNumber)));
                // The duration is treated as minutes, and a missing planned time counts as 0.
                int duration = Optional.ofNullable(InvoiceUtil.getVisitWhenPlanned(invoiceCandidate)).map(When::getDuration).orElse(0);
                // Quantity is hours and the price is cost per hour, both to two decimals: 90
                // minutes at cost 300 gives 1.5 at 200.0, and 50 minutes at cost 100 gives 0.83 at
                // 120.0. A zero duration sets both to 0 and avoids dividing by zero.
                jsonInvoiceLine.put("quantity", duration == 0 ? 0.0 : roundTo2decimals(duration /60.0d));
                jsonInvoiceLine.put("unit", new JSONObject().put("unitNumber",config.defaultUnitNumber()).put("name", "timer"));
                jsonInvoiceLine.put("unitNetPrice", duration == 0 ? 0.0: roundTo2decimals(invoiceCandidate.getCost()*60.0/duration));
                jsonInvoiceLine.put("description", invoiceCandidate.getProperty("description")+ ", " + formatter.format(invoiceCandidate.getDate()));
                lines.put(jsonInvoiceLine);
            }
            jsonInvoiceDraft.put("notes", new JSONObject().put("heading", context.notesHeading()).put("textLine1", context.notesLine1()).put("textLine2", context.notesLine2()));
            jsonInvoiceDraft.put("currency", "DKK");
            jsonInvoiceDraft.put("customer", customer);
            jsonInvoiceDraft.put("date", context.date().toString());
            jsonInvoiceDraft.put("layout", new JSONObject().put("layoutNumber",config.defaultLayoutNumber()));
            jsonInvoiceDraft.put("paymentTerms", new JSONObject().put("paymentTermsNumber",config.defaultPaymentTerms()));
            jsonInvoiceDraft.put("recipient", customer);
            jsonInvoiceDraft.put("lines", lines);
        } catch (JSONException e) {
            logger.error("Error creating JSON invoice payload", e);
            throw new RuntimeException(e);
        }
        String jsonPayload = jsonInvoiceDraft.toString();
        try{
            return client.createInvoice(jsonPayload);
        }catch(RuntimeException e) {
            // Logs the candidates' source ids, then rethrows the original exception.
            logger.error("Error creating invoice in Economic for invoiceIDs="
                    + invoiceCandidates.stream().map(InvoiceCandidate::getSourceId).collect(Collectors.joining()), e);
            throw e;
        }
    }

}
