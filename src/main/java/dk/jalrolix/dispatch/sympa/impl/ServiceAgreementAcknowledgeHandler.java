/*
 * Exposes a GET endpoint under the "sympa" webservice that records a service agreement's
 * acknowledgement state and answers with a short HTML message in Danish. The constructor registers
 * the anonymous Webservice, so the endpoint is available as soon as the object exists. The request
 * path supplies the agreement id and the "acknowledged" parameter supplies the state.
 * updateAcknowledgeState decides whether a write is needed, and the raw parameter text is then
 * stored as the agreement's "acknowledged" property under a sympa version modifier. The customer's
 * project name is escaped before it is placed in the HTML.
 */
package dk.jalrolix.dispatch.sympa.impl;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceAgreementService;
import dk.jalrolix.dispatch.sympa.attributes.ServiceAgreementAcknowledged;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.dispatch.version.VersionModifier;
import dk.jalrolix.dispatch.webservices.WebServiceHandler;
import dk.jalrolix.dispatch.webservices.Webservice;
import dk.au.perpos.core.webservice.Description;
import dk.au.perpos.core.webservice.Operations;
import dk.au.perpos.core.webservice.ParameterMap;
import dk.au.perpos.core.webservice.ResourceException;
import dk.au.perpos.core.webservice.ResourceHandler;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceAgreementAcknowledgeHandler {

    private final Logger log = Logger.getLogger(this.getClass().getName());

    private ServiceAgreementService serviceAgreementService;

    /**
     * Returns true only when the stored state differs from the requested one, so repeating the
     * same acknowledgement writes nothing. It only compares; the write happens in doGet.
     */
    public boolean updateAcknowledgeState(ServiceAgreement sa, ServiceAgreementAcknowledged.States state) {
        ServiceAgreementAcknowledged.States oldState = ServiceAgreementAcknowledged.getState(sa);
        if (!oldState.equals(state)) {
            return true;
        }
        return false;
    }

    private Webservice webservice = new Webservice() {
        @Override
        public ResourceHandler[] getHandlers() {
            return new ResourceHandler[] {
                    new UpdateServiceAgreementProperties()
            };
        }

        @Operations(operations = { ResourceHandler.Operation.Get })
        class UpdateServiceAgreementProperties extends ResourceHandler {

            @Override
            public String getResourceURI() {
                // The single capture group is the service agreement id, delivered as resources[0].
                return "acknowledgeserviceagreement/([^/]+)";
            }

            @Description("Update the properties of a service agreement")
            @Override
            public JSONObject doGet(HttpServletRequest request, String[] resources)
                    throws ResourceException, JSONException {
                String saId = resources[0];
                Map<String, String> prop = ParameterMap.getParameterMap(request);
                String ack = prop.get("acknowledged");
                // A state of unacknowledged is rejected below with the unknown-status message, so
                // this endpoint can only set the other states.
                ServiceAgreementAcknowledged.States state = ServiceAgreementAcknowledged.getState(ack);

                ServiceAgreement sa = serviceAgreementService.getResource(saId);

                String message;
                if (sa == null) {
                    message = "<b>Fejl: Ukendt tur.</b>";
                } else if (state == ServiceAgreementAcknowledged.States.unacknowledged) {
                    message = "<b>Fejl: Ukendt status.</b>";
                } else {
                    // saved stays true when no write is needed, so an unchanged state still
                    // reports success to the caller.
                    boolean saved = true;
                    if (updateAcknowledgeState(sa, state)) {
                        try {
                            VersionModifier modifier =
                                    serviceAgreementService.getVersionModifierFactory().getVersionModifier(
                                            sa, Version.Users.sympa);
                            // Stores the raw ack text instead of the parsed state, so the property
                            // holds exactly what the request sent.
                            serviceAgreementService.setResourceProperty(sa.getId(),
                                    "acknowledged", ack, modifier);
                        } catch (Exception e1) {
                            // Any failure is logged and shown as an error message inside the
                            // normal JSON response rather than raised.
                            log.log(Level.WARNING, "Could not update serviceAgreement acknowledge", e1);
                            saved = false;
                        }
                    }
                    // A null project name makes escapeHtml return null, which string concatenation
                    // renders as the text "null".
                    String projectname = sa.getCustomer().getProperty("projectname");
                    if (saved) {
                        message = "<b>Tur:</b> " + escapeHtml(projectname) + " - <b>" + toString(state) + "</b>";
                    } else {
                        message = "<b>Tur:</b> " + escapeHtml(projectname) + " - <b>Fejl: Status kunne ikke gemmes.</b>";
                    }
                }

                JSONObject json = new JSONObject();
                json.put("html", "<html>" + message + "</html>");
                return json;
            }
            // Danish label for each state shown in the response; any other state gives "Ingen
            // status".
            private String toString(ServiceAgreementAcknowledged.States state) {
                switch (state) {
                case acknowledged:
                    return "Godkendt";
                case pending:
                    return "Forespørgsel afsendt";
                case rejected:
                    return "Afvist";
                default:
                    return "Ingen status";
                }
            }
        }
        @Override
        public boolean isAuthenticationRequired() {
            // Requests to this webservice's handlers are served without authentication.
            return false;
        }
    };

    /**
     * Replaces the five HTML-special characters with entities, e.g. "Tom & Jerry's" becomes "Tom
     * &amp; Jerry&#39;s". Null input is returned as null.
     */
    private static String escapeHtml(String text) {
        if (text == null)
            return null;
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
            case '<':
                sb.append("&lt;");
                break;
            case '>':
                sb.append("&gt;");
                break;
            case '&':
                sb.append("&amp;");
                break;
            case '"':
                sb.append("&quot;");
                break;
            case '\'':
                sb.append("&#39;");
                break;
            default:
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public ServiceAgreementAcknowledgeHandler(ServiceAgreementService serviceAgreementService,
            WebServiceHandler webServiceHandler) {
        this.serviceAgreementService = serviceAgreementService;
        // Field initializers run before the constructor body, so webservice is already built here.
        // serviceAgreementService is assigned just above, so it is set before any request can
        // reach the handler.
        webServiceHandler.registerWebservice("sympa", this.webservice);
    }
}
