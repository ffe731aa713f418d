/*
 * Turns a Java class into a JSON Schema document for application/schema+json responses, then adds
 * hypermedia metadata to it. writeTo sets the media type and calls writeJsonSchema. That method
 * has Jackson's schema module build the schema tree, and updateJsonNodeMetadata then edits the
 * tree in place through processLinkedResource and processListAttribute before it is written. Every
 * URI added is the request's base URI, cut to start at the context path, joined with @Resource
 * paths and the literal placeholder {id}.
 */
package com.ibm.ssm.rest.provider;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.POJONode;
import com.fasterxml.jackson.jaxrs.json.JacksonJaxbJsonProvider;
import com.fasterxml.jackson.jaxrs.json.JsonEndpointConfig;
import com.fasterxml.jackson.module.jsonSchema.JsonSchema;
import com.fasterxml.jackson.module.jsonSchema.factories.SchemaFactoryWrapper;
import com.ibm.ssm.rest.annotations.EnumNameTranslation;
import com.ibm.ssm.rest.annotations.EnumNameValuePair;
import com.ibm.ssm.rest.annotations.LinkedResource;
import com.ibm.ssm.rest.annotations.ListAttribute;
import com.ibm.ssm.rest.annotations.Resource;
import com.ibm.ssm.rest.util.ReflectionUtility;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.UriInfo;
import javax.ws.rs.ext.Provider;

import org.apache.commons.lang.StringUtils;

@Provider
@Produces("application/schema+json")
public class JsonSchemaProvider extends JacksonJaxbJsonProvider {
	/**
	 * Its context path marks where the generated URIs begin within the base URI.
	 */
	@Context
	private HttpServletRequest _request;
	
	@Context
	private HttpServletResponse _response;
	
	@Context
	private HttpHeaders _httpHeaders;
	
	/**
	 * Supplies the base URI behind every generated href and $ref.
	 */
	@Context
	private UriInfo _uriInfo;
	
	/**
	 * JAX-RS lets a writer change headers only before writing to the entity stream, so
	 * Content-Type is replaced first, with language=en and charset=utf-8 parameters; putSingle
	 * drops any earlier value.
	 */
	@Override
	public void writeTo(Object value, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType, MultivaluedMap<String,Object> httpHeaders, OutputStream entityStream) throws IOException {
		Map<String,String> map = new HashMap<String,String>();
		map.put("language", "en");
		map.put("charset", "utf-8");
		
		MediaType media = new MediaType("application", "schema+json", map);
		httpHeaders.putSingle("Content-Type", media);
		
		writeJsonSchema(value, type, genericType, annotations, mediaType, httpHeaders, entityStream);
	}
	
	/**
	 * Accepts only types that Class itself can be assigned to, namely Class, Object or an
	 * interface Class implements, and only after the parent's checks pass.
	 */
	@Override
	public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		if (super.isWriteable(type, genericType, annotations, mediaType)) {
			return type.isAssignableFrom(Class.class);
		}
		else {
			return false;
		}
	}
	
	@Override
	public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		if (super.isReadable(type, genericType, annotations, mediaType)) {
			return type.isAssignableFrom(Class.class);
		}
		else {
			return false;
		}
	}
	
	protected void writeJsonSchema(Object value, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType, MultivaluedMap<String,Object> httpHeaders, OutputStream entityStream) throws JsonMappingException, IOException, JsonGenerationException {
		ObjectMapper mapper = locateMapper(type, mediaType);
		Class<?> schemaType;
		// A returned Class is the class to describe; any other value falls back to the declared
		// type.
		if (value instanceof Class<?>) {
			schemaType = (Class<?>)value;
		}
		else {
			schemaType = type;
		}
		
		String baseURI = _uriInfo.getBaseUri().toString();
		if (baseURI.charAt(baseURI.length() - 1) == '/') {
			baseURI = baseURI.substring(0, baseURI.length() - 1);
		}
		
		baseURI = baseURI.substring(baseURI.indexOf(_request.getContextPath()));
		
		SchemaFactoryWrapper visitor = new SchemaFactoryWrapper();
		mapper.acceptJsonFormatVisitor(schemaType, visitor);
		JsonSchema schema = visitor.finalSchema();
		
		// Converting the finished schema to a JsonNode gives a mutable tree that the metadata step
		// can edit before output.
		JsonNode jsonNode = mapper.convertValue(schema, JsonNode.class);
		updateJsonNodeMetadata(schemaType, jsonNode);
		
		JsonEndpointConfig endpoint = _configForWriting(mapper, annotations);
		ObjectWriter writer = endpoint.getWriter();
		JsonGenerator jg = writer.getFactory().createGenerator(entityStream, JsonEncoding.UTF8);
		writer.with(SerializationFeature.INDENT_OUTPUT).writeValue(jg, jsonNode);
	}
	
	private void updateJsonNodeMetadata(Object object, JsonNode jsonNode) {
		ObjectNode objectNode = (ObjectNode)jsonNode;
		Class clazz = (Class)object;
		String ID = "{id}";
		
		if (clazz == null) {
			return;
		}
		
		// The trailing slash is dropped so joining does not double it, then everything before the
		// context path is cut: a base URI ending in /app/rest/ with context path /app becomes
		// /app/rest.
		String baseURI = _uriInfo.getBaseUri().toString();
		if (baseURI.charAt(baseURI.length() - 1) == '/') {
			baseURI = baseURI.substring(0, baseURI.length() - 1);
		}
		
		baseURI = baseURI.substring(baseURI.indexOf(_request.getContextPath()));
		
		Resource classResource = (Resource)clazz.getAnnotation(Resource.class);
		String parentPath = classResource.path();
		objectNode.put("href", buildURI(baseURI, parentPath, ID));
		
		List<Field> fields = ReflectionUtility.getAvailableFields(clazz);
			
		for (Field field : fields) {
			String attributeName = field.getName();
			
			JsonProperty jsonProperty = field.getAnnotation(JsonProperty.class);
			// A non-empty @JsonProperty name replaces the field name, matching the key used under
			// properties.
			if (jsonProperty != null && !jsonProperty.value().equals("")) attributeName = jsonProperty.value();
			
			LinkedResource linkedResource;
			
			// A field with both @LinkedResource and @ListAttribute is handled only as a linked
			// resource.
			if ((linkedResource = field.getAnnotation(LinkedResource.class)) != null) {
				processLinkedResource(objectNode, ID, baseURI, parentPath, attributeName, linkedResource);
			} else {
				ListAttribute listAttribute;
				
				if ((listAttribute = field.getAnnotation(ListAttribute.class)) != null) {
					processListAttribute(objectNode, attributeName, listAttribute);
				}
			}
			
			// Runs for every field, annotated or not, and receives the Class rather than an
			// instance.
			processField(objectNode, object, field);
		}

	}
	
	protected void processField(ObjectNode objectNode, Object object, Field field) {

	}
	
	/**
	 * Swaps the property's inline schema, or its items schema for arrays, for a $ref to the linked
	 * type's meta URI, and appends a rel/href pair to a top-level links list. The property must
	 * exist as an object node for the cast to succeed.
	 */
	private void processLinkedResource(ObjectNode objectNode, String ID,
			String baseURI, String parentPath, String attributeName,
			LinkedResource linkedResource) {
		JsonNode node = objectNode.path("properties").path(attributeName);
		node = (node.has("items")) ? node.path("items") : node;
		
		((ObjectNode)node).put("$ref", buildURI(baseURI, linkedResource.path(), "meta"));
		((ObjectNode)node).remove("properties");
		
		String linkRel = attributeName;
		String linkUri = null;
		
		// With parent path orders and linked path lines, a context-sensitive link is
		// /app/rest/orders/{id}/lines, otherwise /app/rest/lines/{id}.
		if (linkedResource.contextSensitive()) {
			linkUri = buildURI(baseURI, parentPath, ID, linkedResource.path());
		} else {
			linkUri = buildURI(baseURI, linkedResource.path(), ID);
		}
		
		// The list is created once as a POJO node; later calls append to that same list, which is
		// serialized as an array on output.
		if (!objectNode.has("links")) {
			objectNode.putPOJO("links", new ArrayList<Map<String,String>>());
		}
		
		List<Map<String, String>> links = (List<Map<String, String>>) ((POJONode)objectNode.path("links")).getPojo();
		
		Map<String, String> map = new HashMap<String, String>();
		map.put("rel", linkRel);
		map.put("href", linkUri);
		links.add(map);
	}
	
	/**
	 * Builds the enum from English values: a pair without translations gives its name, a pair with
	 * translations gives each one tagged en, and nothing if none is en.
	 */
	private void processListAttribute(ObjectNode objectNode, String attributeName, ListAttribute listAttribute) {
		ObjectNode on = (ObjectNode)objectNode.path("properties").path(attributeName);
		
		// Extract the translations of the enumeration.
		List<String> enums = new ArrayList<String>();
		
		for (EnumNameValuePair pair : listAttribute.enums()) {
			if (pair.enumNameTranslations().length == 0) {
				enums.add(pair.name());
			} else {
				for (EnumNameTranslation trans : pair.enumNameTranslations()) {
					if ("en".equals(trans.lang())) {
						enums.add(trans.translation());
					}
				}
			}
		}
		
		if (on.has("items")) {
			((ObjectNode)on.path("items")).putPOJO("enum", enums);
		} else {
			on.putPOJO("enum", enums);
		}
	}
	
	/**
	 * buildURI("/app/rest", "orders", "meta") gives /app/rest/orders/meta.
	 */
	private String buildURI(Object... objects) {
		return StringUtils.join(objects, '/');
	}
	
}
