/*
 * Serves the colours, prefix, postfix, type and value that a resource attribute yields for one
 * resource (GET) or for several resources of one type (POST). Both handlers resolve the resource
 * type the same way: they match the requested name against the simple class names known to the
 * attribute factory controller. They then pass that class to getAttribute. getAttribute looks up
 * the attribute through the type's factory and loads the resource through the matching provider.
 * It turns each failed lookup into a ResourceException.
 */
package dk.jalrolix.dispatch.attribute.renderer;

import dk.jalrolix.dispatch.resource.ResourceAttribute;
import dk.jalrolix.dispatch.resource.ResourceAttributeFactory;
import dk.jalrolix.dispatch.resource.ResourceAttributeFactoryController;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.resource.ResourceProviderFactory;
import dk.jalrolix.dispatch.util.Colors;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.webservices.Webservice;
import dk.jalrolix.dispatch.webservices.WebserviceAccessController;
import dk.jalrolix.dispatch.webservices.utils.AccessUtil;
import dk.au.perpos.core.webservice.Description;
import dk.au.perpos.core.webservice.Operations;
import dk.au.perpos.core.webservice.Parameter;
import dk.au.perpos.core.webservice.ParameterMap;
import dk.au.perpos.core.webservice.Parameters;
import dk.au.perpos.core.webservice.ResourceException;
import dk.au.perpos.core.webservice.ResourceHandler;
import dk.au.perpos.core.webservice.ServletUtil;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import jakarta.servlet.http.HttpServletRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Exposes one handler and asks for authentication on every call; the controller and provider
 * factory are shared by all requests.
 */
public class AttributeRendererServlet implements Webservice, WebserviceAccessController {

	private final ResourceAttributeFactoryController controller;
	private final ResourceProviderFactory resourceProviderFactory;

	public AttributeRendererServlet( ResourceAttributeFactoryController controller, ResourceProviderFactory resourceProviderFactory ) {
		this.controller = controller;
		this.resourceProviderFactory = resourceProviderFactory;
	}

	@Override
	public ResourceHandler[] getHandlers() {
		// A new Renderer is built on each call; it is an inner class, so it reads this servlet's
		// controller and provider factory.
		return new ResourceHandler[] { new Renderer() };
	}

	@Override
	public boolean isAuthenticationRequired() {
		return true;
	}

	@Override
	public void setAccessHandler( AccessUtil accessHandler ) {
		// Not implemented yet
	}

	@Operations( operations = { ResourceHandler.Operation.Get, ResourceHandler.Operation.Post } )
	public class Renderer extends ResourceHandler {

		@Override
		public String getResourceURI() {
			// Relative resource URI under which both GET and POST are served.
			return "attributerender";
		}

		@Description( "Return attribute rendering details for resource" )
		@Parameters( parameters = { @Parameter( name = "attributeId", description = "ID of the attribute" ),
				@Parameter( name = "resourceType", description = "type of tthe resource" ),
				@Parameter( name = "resourceId", description = "id of the resource" ) } )
		@Override
		public JSONObject doGet( HttpServletRequest request, String[] splitURI ) throws ResourceException, JSONException {

			// Parse parameters
			Map<String, String> prop = ParameterMap.getParameterMap( request );
			// Parameters are read by lower-case key, although the declared names are camel case.
			String attributeId = prop.get( "attributeid" );
			String resourceType = prop.get( "resourcetype" );
			String resourceId = prop.get( "resourceid" );
			// The first factory type whose simple name equals resourceType, ignoring case, wins;
			// for example "workorder" selects a class named WorkOrder. A missing resourceType
			// matches nothing, because equalsIgnoreCase(null) is false, so it ends in BAD_REQUEST.
			var sourceClass = controller.getFactoryTypes().stream()
					.filter( e -> e.getSimpleName().equalsIgnoreCase( resourceType ) ).findFirst().orElse( null );
			if( sourceClass == null ) {
				throw new ResourceException( ResourceException.Reason.BAD_REQUEST, "Unknown resourceType " + resourceType );
			}
			return getAttribute( sourceClass, attributeId, resourceId );

		}

		@Description( "Return attribute rendering details for multiple resources" )
		@Parameters( parameters = { @Parameter( name = "attributeId", description = "ID of the attribute" ),
				@Parameter( name = "resourceType", description = "type of tthe resource" ) } )
		@Override
		public JSONObject doPost( HttpServletRequest request, String[] splitURI ) throws ResourceException, JSONException {

			JSONObject json = ServletUtil.getJsonFromRequestString( request );
			// The ids come from the JSON body under "resourceIds"; attributeId and resourceType
			// still come from request parameters.
			List<String> resourceIds = ServletUtil.getStringArrayFromJSON( json, "resourceIds" );
			// An empty id list is rejected before any type lookup, so no empty result object is
			// ever returned.
			if( resourceIds.isEmpty() ) {
				throw new ResourceException( ResourceException.Reason.BAD_REQUEST, "No resourceIds provided" );
			}

			// Parse parameters
			Map<String, String> prop = ParameterMap.getParameterMap( request );
			String attributeId = prop.get( "attributeid" );
			String resourceType = prop.get( "resourcetype" );
			var sourceClass = controller.getFactoryTypes().stream()
					.filter( e -> e.getSimpleName().equalsIgnoreCase( resourceType ) ).findFirst().orElse( null );
			if( sourceClass == null ) {
				throw new ResourceException( ResourceException.Reason.BAD_REQUEST, "Unknown resourceType " + resourceType );
			}

			JSONObject result = new JSONObject();
			// Each id becomes a key whose value is its rendering. A repeated id overwrites its
			// earlier entry. The first id that fails throws out of the loop, so the whole request
			// fails and no partial result is returned.
			for( String resourceId : resourceIds ) {
				result.put( resourceId, getAttribute( sourceClass, attributeId, resourceId ) );
			}
			return result;

		}

	}

	/**
	 * Shared by both handlers, and the order of lookups sets the error. An unknown attribute gives
	 * BAD_REQUEST before the resource is fetched. A resource the provider returns as null gives
	 * NOT_FOUND, with the class's simple name and the id in the message.
	 */
	private <R extends AbstractResource> JSONObject getAttribute( Class<R> sourceClass, String attributeId, String resourceId ) throws ResourceException {

		// Get attribute
		ResourceAttributeFactory<R> factory = controller.getFactory( sourceClass );
		ResourceAttribute<R> attribute = factory.getAttribute( attributeId );
		if( attribute == null ) {
			throw new ResourceException( ResourceException.Reason.BAD_REQUEST, "Unknown attribute " + attributeId );
		}

		// Find resource in resource provider for type
		ResourceProvider<R> resourceProvider = resourceProviderFactory.get( sourceClass );
		R r = resourceProvider.getResource( resourceId );
		if( r == null ) {
			throw new ResourceException( ResourceException.Reason.NOT_FOUND, sourceClass.getSimpleName() + " " + resourceId + " not found" );
		}

		// Build attribute representation
		Map<String, Object> map = new TreeMap<>();
		Optional.ofNullable( attribute.getForegroundColor( r ) ).map( Colors::toHex )
				.ifPresent( color -> map.put( "foregroundColor", color ) );
		Optional.ofNullable( attribute.getBackgroundColor( r ) ).map( Colors::toHex )
				.ifPresent( color -> map.put( "backgroundColor", color ) );
		Optional.ofNullable( attribute.getPrefix( r ) ).ifPresent( prefix -> map.put( "prefix", prefix ) );
		Optional.ofNullable( attribute.getPostfix( r ) ).ifPresent( postfix -> map.put( "postfix", postfix ) );
		// type and value are always put; type is the simple name of the attribute's value class,
		// not of the resource.
		map.put( "type", attribute.getAttributeClass().getSimpleName() );
		map.put( "value", attribute.getAttribute( r ) );

		return new JSONObject( map );
	}

}
