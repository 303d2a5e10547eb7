/*
 * Serves three GET endpoints ("translate", "attributeName", "attributeHelp") that each reply with
 * a JSON object holding the translated text under "value". The constructor builds report and help
 * translators on top of the given Translator, and the inner handler classes use these through the
 * enclosing instance. Each handler reads its query parameters with ParameterMap and passes them
 * straight to one translator, so the translators decide what missing or unknown keys produce.
 */
package dk.jalrolix.dispatch.webservices.servlets;

import dk.jalrolix.dispatch.language.HelpTranslator;
import dk.jalrolix.dispatch.language.ReportTranslator;
import dk.jalrolix.dispatch.language.Translator;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.webservices.Webservice;
import dk.au.perpos.core.webservice.Description;
import dk.au.perpos.core.webservice.Operations;
import dk.au.perpos.core.webservice.Parameter;
import dk.au.perpos.core.webservice.ParameterMap;
import dk.au.perpos.core.webservice.Parameters;
import dk.au.perpos.core.webservice.ResourceException;
import dk.au.perpos.core.webservice.ResourceHandler;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TranslatorServlet implements Webservice {

  private Translator translator;

  private ReportTranslator reportConstants;

  private HelpTranslator helpConstants;

  public TranslatorServlet(Translator translator, final PropertyService propertyService) {
    this.translator = translator;
    // Built once here and shared by every AttributeName handler; it also takes the
    // PropertyService, which the help translator does not.
    this.reportConstants = new ReportTranslator(translator, propertyService);
    this.helpConstants = new HelpTranslator(translator);
  }

  @Operations(operations = { ResourceHandler.Operation.Get })
  public class Translate extends ResourceHandler {

    @Override
    public String getResourceURI() {
      return "translate";
    }

    @Override
    @Description("Translate UI key to human readable text")
    @Parameters(parameters = { @Parameter(name = "key", description = "key to be translated") })
    public JSONObject doGet(HttpServletRequest request, String[] resources) throws ResourceException, JSONException {
      // A missing "key" parameter gives null from the map, and that null is passed to translate
      // unchanged.
      Map<String, String> prop = ParameterMap.getParameterMap(request);
      String key = prop.get("key");
      // With org.json, putting a null value removes the key, so a null translation yields an empty
      // object rather than "value": null.
      return new JSONObject().put("value", translator.translate(key));
    }

  }

  @Operations(operations = { ResourceHandler.Operation.Get })
  public class AttributeName extends ResourceHandler {

    @Override
    public String getResourceURI() {
      return "attributeName";
    }

    @Override
    @Description("Get name of an attribute.")
    @Parameters(parameters = { @Parameter(name = "attributeId", description = "ID of the attribute"),
        @Parameter(name = "resourceType", description = "type of resource"), })
    public JSONObject doGet(HttpServletRequest request, String[] resources) throws ResourceException, JSONException {
      Map<String, String> prop = ParameterMap.getParameterMap(request);
      // Read under lower-case keys although the declared parameters are camel-case; whatever
      // casing ParameterMap produces decides whether these lookups find a value.
      String attributeId = prop.get("attributeid");
      String resourceType = prop.get("resourcetype");
      return new JSONObject().put("value", reportConstants.translate(resourceType, attributeId));
    }

  }

  @Operations(operations = { ResourceHandler.Operation.Get })
  public class Help extends ResourceHandler {

    @Override
    public String getResourceURI() {
      return "attributeHelp";
    }

    @Override
    @Description("Get help text of an attribute.")
    @Parameters(parameters = { @Parameter(name = "attributeId", description = "ID of the attribute"),
        @Parameter(name = "resourceType", description = "type of resource"), })
    public JSONObject doGet(HttpServletRequest request, String[] resources) throws ResourceException, JSONException {
      Map<String, String> prop = ParameterMap.getParameterMap(request);
      String attributeId = prop.get("attributeid");
      String resourceType = prop.get("resourcetype");
      // Same parameter handling as AttributeName, but the pair is resolved to help text by the
      // help translator instead of to a name.
      return new JSONObject().put("value", helpConstants.getHelpText(resourceType, attributeId));
    }

  }

  @Override
  public ResourceHandler[] getHandlers() {
    // Creates new handler instances on each call; being inner classes, they all share this
    // servlet's translators.
    return new ResourceHandler[] { new Translate(), new AttributeName(), new Help() };
  }

  @Override
  public boolean isAuthenticationRequired() {
    // Applies to every handler returned above.
    return true;
  }

}
