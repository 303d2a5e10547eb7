/*
 * Exports approved invoice candidates to an accounting connector in response to commands, and
 * creates the customer in that system when a debitor id is missing. Two command handlers drive it:
 * one over Customer resources runs doExportCustomerCommand, and one over Command resources runs
 * onInitiated, doExportInvoicesCommand and onError. onInitiated claims the listed candidates by
 * moving them to ApprovedAndReported with this command's id and a pending marker. The export step
 * then sends only those pending, owned candidates, grouped by debitor id, and marks them done or
 * returns them to Approved with an error; onError returns owned, unfinished candidates the same
 * way. The connector is rebuilt whenever the feature's enabled flag or connector parameter
 * changes, and is null while the feature is off, which turns both export steps into no-ops.
 */
package dk.jalrolix.dispatch.invoice.impl;

import dk.jalrolix.dispatch.command.Command;
import dk.jalrolix.dispatch.command.CommandFailedException;
import dk.jalrolix.dispatch.command.CommandRestartException;
import dk.jalrolix.dispatch.command.CommandService;
import dk.jalrolix.dispatch.command.ResourceCommandHandler;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.customer.CustomerService;
import dk.jalrolix.dispatch.debtor.DebtorService;
import dk.jalrolix.dispatch.feature.FeatureConfigurationMonitor;
import dk.jalrolix.dispatch.invoice.CommandUtil;
import dk.jalrolix.dispatch.invoice.InvoiceCandidate;
import dk.jalrolix.dispatch.invoice.InvoiceCommandUtil;
import dk.jalrolix.dispatch.invoice.InvoiceCustomerCommandUtil;
import dk.jalrolix.dispatch.invoice.InvoiceFactory;
import dk.jalrolix.dispatch.invoice.InvoiceService;
import dk.jalrolix.dispatch.invoice.integration.AccountingConnector;
import dk.jalrolix.dispatch.invoice.integration.DummyConnector;
import dk.jalrolix.dispatch.invoice.integration.EconomicConnector;
import dk.jalrolix.dispatch.invoice.integration.EconomicConnectorConfig;
import dk.jalrolix.dispatch.invoice.integration.InvoiceContext;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.resource.rule.AbstractResourceEventRule;
import dk.jalrolix.dispatch.resource.rule.ResourceEventRuleHandler;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.ResourceUtil;
import dk.jalrolix.dispatch.version.Version;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class ExportInvoiceEventRule extends AbstractResourceEventRule {

	protected final Logger log = Logger.getLogger(this.getClass().getName());

    private final InvoiceCustomerCommandUtil customerCommandUtil;
    private final ResourceCommandHandler<Customer> customerCommandHandler;
    private final InvoiceCommandUtil commandUtil;
    private final ResourceCommandHandler<Command> commandHandler;
    private final FeatureConfigurationMonitor featureMonitor;
    private final PropertyService propertyService;

    private final InvoiceService invoiceService;
    private final DebtorService debtorService;
	private final CustomerService customerService;

    /**
     * Replaced by setupExportConnector on every feature change; null means export is disabled, and
     * both export callbacks then return without doing anything.
     */
    private AccountingConnector exportConnector;

    public ExportInvoiceEventRule(InvoiceService invoiceService, DebtorService debtorService,
    		PropertyService propertyService, CustomerService customerService, CommandService commandService) {
        super();

        this.propertyService = propertyService;
        this.invoiceService = invoiceService;
        this.debtorService = debtorService;
		this.customerService = customerService;

        // Reads this rule's settings under the invoiceExport feature name; both callbacks below
        // call setupExportConnector, so toggling the feature or changing the connector parameter
        // swaps the connector.
        featureMonitor = new FeatureConfigurationMonitor(propertyService, "invoiceExport");
        featureMonitor.getFeatureEnabledMonitor().setAndFireCallback(enabled -> setupExportConnector());

        featureMonitor.getStringParameterMonitor("connector", "").setAndFireCallback(system -> setupExportConnector());

        customerCommandUtil = new InvoiceCustomerCommandUtil();
        // Customer handler: its callback writes the external debitor id into the customer's
        // properties through the update map, which the missing-debitor path in
        // doExportInvoicesCommand waits for.
        customerCommandHandler = new ResourceCommandHandler<Customer>(Customer.class, customerService, propertyService,
                customerCommandUtil, Version.Users.service, this::doExportCustomerCommand);

        commandUtil = new InvoiceCommandUtil();
        // Command handler: onInitiated claims candidates, doExportInvoicesCommand runs the export
        // and onError releases what was not finished.
        commandHandler = new ResourceCommandHandler<Command>(Command.class, commandService, propertyService,
                new CommandUtil(), Version.Users.service, this::doExportInvoicesCommand, this::onInitiated,
                this::onError);
    }

    @Override
    public void start() {
    	// Both handlers start after the base rule and stop after it in shutdown, and
    	// getResourceHandlers exposes the same two so events reach them.
    	super.start();
    	customerCommandHandler.start();
        commandHandler.start();
    }

    @Override
    public void shutdown() {
    	super.shutdown();
    	customerCommandHandler.stop();
    	commandHandler.stop();
    }

    @Override
    public Collection<ResourceEventRuleHandler<? extends AbstractResource>> getResourceHandlers() {
        return List.of(customerCommandHandler, commandHandler);
    }

    @Override
    public boolean enabled() {
        return featureMonitor.isEnabled();
    }

    /**
     * Any connector value other than the one tested below, including the defaults, yields a
     * DummyConnector; the credentials come from environment secrets.
     */
    private void setupExportConnector() {
        if (featureMonitor.isEnabled()) {
            String connector = featureMonitor.getStringParameter("connector", "Test").get();
            if (connector.equals("Economic")) {
                exportConnector = new EconomicConnector(new EconomicConnectorConfig(
                        propertyService.getEnvironmentPropertyUtils().getString("economicConnectorBaseUrl",
                                "https://restapi.e-conomic.com/"),
                        propertyService.getEnvironmentPropertyUtils().getStringSecret("economicConnectorToken", ""),
                        propertyService.getEnvironmentPropertyUtils().getStringSecret("economicConnectorAgreementGrantToken", ""),
                        featureMonitor), customerService, debtorService);
            } else {
                exportConnector = new DummyConnector();
            }
        } else {
            exportConnector = null;
        }
    }

    /**
     * Asks the connector to create the customer externally and, if it returns an id, records it as
     * invoice.debitorId through the handler's update map; a null id leaves the customer unchanged.
     */
    private void doExportCustomerCommand(Customer customer, Map<String, String> propertyUpdateMap) {
        if (exportConnector == null) {
            return; // Noop if not enabled
        }
        String externalID = exportConnector.createInvoiceCustomer(customer);
        if (externalID != null) {
            propertyUpdateMap.put("invoice.debitorId", externalID);
        }
    }

    /**
     * Splits the command's comma-separated candidates property, e.g. "a,b" into ids a and b, and
     * loads those resources. It keeps only candidates that have a debitorId property, the given
     * status and a passing stateCheck, and, when onlyOwnByCommand is set, whose commandId equals
     * this command's id. A missing property gives an empty list.
     */
    private List<InvoiceCandidate> getCandidates(Command command, InvoiceCandidate.InvoiceStatus status,
            Function<InvoiceCandidate, Boolean> stateCheck, boolean onlyOwnByCommand) {
        return Optional.ofNullable(command.getProperty("candidates")).map(s -> s.split(",")).map(Arrays::asList)
                .map(l -> ResourceUtil.mapToResource(invoiceService, l)).orElse(List.of()).stream()
                .filter(ic -> ic.getProperty("debitorId") != null)
                .filter(ic -> ic.getStatus() == status).filter(stateCheck::apply)
                .filter(ic -> !onlyOwnByCommand || command.getId().equals(ic.getProperty("commandId")))
                .collect(Collectors.toList());
    }

    /**
     * Claims every Approved candidate listed on the command, whatever its owner, by writing a copy
     * with status ApprovedAndReported, this command's id and the pending marker, versioned against
     * the command.
     */
    private void onInitiated(Command command, Map<String, String> propertyUpdateMap) {
        List<InvoiceCandidate> candidates = getCandidates(command, InvoiceCandidate.InvoiceStatus.Approved, ic -> true,
                false);
        candidates.stream().forEach(ic -> {
            Map<String, String> properties = new HashMap<>();
            properties.put("commandId", command.getId());
            commandUtil.setPending(properties);
            InvoiceCandidate invoiceCandidate = InvoiceFactory.createInvoiceCandidate(ic,
                    InvoiceCandidate.InvoiceStatus.ApprovedAndReported, properties);
            invoiceService.setResource(invoiceCandidate,
                    invoiceService.getVersionModifierFactory().getVersionModifier(ic, command.getVersion()));
        });
    }

    /**
     * Returns this command's reported candidates that are not done to Approved with the error
     * marker, so a later command's onInitiated can claim them again; done candidates keep their
     * status.
     */
    private void onError(Command command, Map<String, String> propertyUpdateMap) {
        List<InvoiceCandidate> candidates = getCandidates(command, InvoiceCandidate.InvoiceStatus.ApprovedAndReported,
                ic -> !commandUtil.isDone(ic), true);
        candidates.stream().forEach(ic -> {
            Map<String, String> properties = new HashMap<>();
            commandUtil.setError(properties);
            InvoiceCandidate invoiceCandidate = InvoiceFactory.createInvoiceCandidate(ic,
                    InvoiceCandidate.InvoiceStatus.Approved, properties);
            invoiceService.setResource(invoiceCandidate,
                    invoiceService.getVersionModifierFactory().getVersionModifier(ic, command.getVersion()));
        });
    }


    private void doExportInvoicesCommand(Command command, Map<String, String> propertyUpdateMap) {
        if (exportConnector == null || !"invoice".equals(command.getType())) {
            return; // Noop if not enabled or not an invoice command
        }
        // Only candidates this command claimed and still marks as pending are exported; an empty
        // result ends the command without any action.
        List<InvoiceCandidate> candidates = getCandidates(command, InvoiceCandidate.InvoiceStatus.ApprovedAndReported, commandUtil::isPending, true).stream().collect(Collectors.toList());
        if (candidates.isEmpty()) {
            return;
        }


        // All candidates must share one customer, because a missing debitor id is resolved from
        // that single customer below; two distinct customer values, for example, fail the command.
        List<String> customers = candidates.stream().map(c -> c.getProperty("customer")).distinct().collect(Collectors.toList());
        if (customers.size() != 1) {
        	throw new CommandFailedException("List of invoices refers to no or several customers=" + customers.size());
        	}
        // Each distinct debitorId becomes one external invoice; candidates whose debitorId is the
        // marker string are resolved separately below.
        Map<String, List<InvoiceCandidate>> groups = candidates.stream()
                .collect(Collectors.groupingBy(ic -> ic.getProperty("debitorId")));
        // Handle invoices where the customer doens't have a debtorID here
        List<InvoiceCandidate> missingPrivateExternal = groups.remove("$$PRIVATE_EXTERNAL_DEBTORID_MISSING$$");
        if (missingPrivateExternal != null && !missingPrivateExternal.isEmpty()) {
	        // Because all candidates share one customer, the first candidate's customer stands for
	        // the whole marker group.
	        Customer customer = Optional.ofNullable(candidates.get(0).getProperty("customer")).map(customerService::getResource).orElse(null);
	        if (customer == null) {
	        	throw new CommandFailedException("customer not found");
	        	}
	        String externalID = customer.getProperty("invoice.debitorId");
	        if (externalID == null) {
	        	// The customer records which command requested its export under a key prefixed by
	        	// the customer util's command id; a match means this command already asked.
	        	boolean initiatedByMe = Objects.equals(command.getId(), customer.getProperty(customerCommandUtil.getCommandId() + "commandId"));
	        	// This command's own request ended, either in error or done, without producing an
	        	// id, so waiting longer cannot help and the command fails.
	        	if (initiatedByMe && (customerCommandUtil.isError(customer) || customerCommandUtil.isDone(customer))) {
	        		throw new CommandFailedException("customer command error");
	        	}
	        	// Requests the customer export only if no request is in progress; a failed write
	        	// is logged, and the restart below still happens.
	        	if (!initiatedByMe && !customerCommandUtil.isOngoing(customer)) {
	        		try {
	        			Map<String, String> updateMap = new TreeMap<>();
	        			customerCommandUtil.setRequested(updateMap);
	        			updateMap.put(customerCommandUtil.getCommandId() + "commandId", command.getId());
		        		customerService.addResourceProperties(customer.getId(), updateMap, customerService.getVersionModifierFactory().getVersionModifier(customer, command.getVersion()));
	        		}
	        		catch (Exception ex) {
	        			log.log(Level.WARNING, "Could not initaite customer command");
	        			}
	        		}
	        	// Every path without an id ends here, so no invoice is created for any group until
	        	// the customer has a debitor id.
	        	throw new CommandRestartException();
	        	}
	        // Once the id is known, the marker group joins the group for that id: candidates under
	        // D1 plus marker candidates for a customer whose invoice.debitorId is D1 form one
	        // invoice.
	        groups.computeIfAbsent(externalID, x -> new LinkedList<>()).addAll(missingPrivateExternal);
        	}

        // Groups are exported independently, so a connector failure for one debitor id reverts
        // only that group's candidates.
        groups.forEach((debtorId, list) -> {
            String heading = command.getProperty("title");
            Map<String, String> updateMap = new TreeMap<>();
            updateMap.put("debitorId", debtorId);
            try {
                String invoiceExternalId = exportConnector.createInvoice(new InvoiceContext(debtorId, heading),
                        list);
                updateMap.put("externalInvoiceId", invoiceExternalId);
                // On success each candidate gets debitorId, the external invoice id and the done
                // marker; a failed write for one candidate is logged and neither undoes the
                // external invoice nor stops the other candidates.
                commandUtil.setDone(updateMap);
                list.forEach(ic -> {
                    try {
                        invoiceService.addResourceProperties(ic.getId(), updateMap,
                                invoiceService.getVersionModifierFactory().getVersionModifier(ic, command.getVersion()));
                    } catch (Exception writeEx) {
                        log.log(Level.SEVERE, "Could not store invoice properties for candidate=" + ic.getId()
                                + ", externalInvoiceId=" + invoiceExternalId, writeEx);
                    }
                });
            } catch (Exception ex) {
                log.log(Level.SEVERE, "Export connector failed for command=" + command.getId() + ", debitorID="
                        + debtorId, ex);
                // On connector failure the group's candidates go back to Approved carrying the
                // error marker and the debitorId, so another command's onInitiated can claim them.
                commandUtil.setError(updateMap);
                list.forEach(ic -> {
                    InvoiceCandidate invoiceCandidate = InvoiceFactory.createInvoiceCandidate(ic,
                            InvoiceCandidate.InvoiceStatus.Approved, updateMap);
                    invoiceService.setResource(invoiceCandidate,
                            invoiceService.getVersionModifierFactory().getVersionModifier(ic, command.getVersion()));
                });
            }
        });
    }
}
