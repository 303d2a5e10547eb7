package dk.jalrolix.dispatch.smartboard.webclient;

import dk.jalrolix.dispatch.invoice.InvoiceCandidate;
import dk.jalrolix.dispatch.invoice.InvoiceService;
import dk.jalrolix.dispatch.smartboard.OnlineException;
import dk.jalrolix.dispatch.smartboard.webclient.generic.GenericServiceProxy;
import dk.jalrolix.dispatch.time.DateFormatter;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.VersionException;
import dk.jalrolix.dispatch.web.WebClient;
import dk.jalrolix.dispatch.webservices.utils.InvoiceJSONUtil;
import dk.jalrolix.dispatch.webservices.utils.ResourceJSONUtil;
import dk.au.perpos.core.webservice.client.Client;
import dk.au.perpos.core.webservice.client.ClientException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.time.LocalDate;
import java.util.List;
import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

public class InvoiceServiceProxy extends GenericServiceProxy<InvoiceCandidate> implements InvoiceService, WebClient {
    
    private static final String UTF8 = "UTF-8";
    /**
     * This parser is separate from the inherited util and handles the list response; the
     * constructor switches it to parallel parsing.
     */
    private InvoiceJSONUtil invoiceUtil = new InvoiceJSONUtil();
    
    public InvoiceServiceProxy(String host, ResourceJSONUtil<InvoiceCandidate> util) {
        super(host, util);
        invoiceUtil.parseInParallel(true);
    }
    
    @Override
    public Class<? extends AbstractResource> getResourceType() {
        return InvoiceCandidate.class;
    }
    
    @Override
    public List<InvoiceCandidate> getInvoiceCandidates(InvoiceCandidate.ProductType type, LocalDate from, LocalDate to, InvoiceCandidate.InvoiceStatus filter) {
        checkOnlineStatus();
        try {
            // A null filter adds no query string; otherwise "?filter=" is followed by the name of
            // the status constant.
            String args = filter != null ? "?filter=" + filter.name() : "";
            // Both dates are formatted as date only and then URL-encoded so they can sit in path
            // segments.
            String f = URLEncoder.encode(DateFormatter.formatDateOnly(from), UTF8);
            String t = URLEncoder.encode(DateFormatter.formatDateOnly(to), UTF8);
            String s = Client.getAuth(host + "/invoice/invoices/type/" + type.name() + "/" + f + "/" + t + args);
            JSONObject json = new JSONObject(s);
            List<InvoiceCandidate> list = invoiceUtil.getResourcesFromJSON(json);
            // Each candidate goes through cacheAndRaise in list order, and only then is the same
            // list returned.
            list.forEach(this::cacheAndRaise);
            return list;
        } catch (ClientException | JSONException | ParseException | VersionException | UnsupportedEncodingException e) {
            log.log(Level.SEVERE, "Faild to get invoice candidates", e);
            throw new OnlineException(e.getMessage());
        }
    }
    
    @Override
    public void refreshInvoiceCandidateBySourceId(String sourceId) {
        checkOnlineStatus();
        try {
            JSONObject id = new JSONObject();
            // The body is a JSON object with a single sourceId field, and the response of postAuth
            // is not read.
            id.put("sourceId", sourceId);
            Client.postAuth(host + "/invoice/sources/refresh", id.toString());
        } catch (ClientException | JSONException e) {
            log.log(Level.SEVERE, "failed to refresh Invoice Candidate By Source Id", e);
            throw new OnlineException(e.getMessage());
        }
    }
    
}
