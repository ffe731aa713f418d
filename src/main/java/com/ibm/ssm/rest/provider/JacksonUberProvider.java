/*
 * Serves as the JAX-RS JSON provider that turns outgoing entities into a JSON tree, adds
 * hypermedia links and a select-driven attribute filter to that tree, and then writes it,
 * optionally as JSONP or through an extra serializer in XSS-safe mode. On the way out, writeTo
 * converts the value, and updateJsonOutput adds paging links and passes each object through
 * updateJsonNodeData, which adds an href, trims fields and gathers linked-resource links. A weak
 * ETag is computed first and can end the response with 304 or 412 before any body is written. The
 * parsed select parameter is shared through a request attribute, so initSelectedProperties must
 * run before getSelectAttributes is consulted. On the way in, readFrom buffers the body so it can
 * bind it to the resource's meta class and then rescan it to record which attributes the client
 * sent.
 */
package com.ibm.ssm.rest.provider;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.deser.std.JacksonDeserializers;
import com.fasterxml.jackson.databind.module.SimpleSerializers;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.ser.DefaultSerializerProvider;
import com.fasterxml.jackson.databind.ser.SerializerFactory;
import com.fasterxml.jackson.databind.util.JSONPObject;
import com.fasterxml.jackson.databind.util.JSONWrappedObject;
import com.fasterxml.jackson.databind.util.TokenBuffer;
import com.fasterxml.jackson.jaxrs.cfg.AnnotationBundleKey;
import com.fasterxml.jackson.jaxrs.json.JacksonJaxbJsonProvider;
import com.fasterxml.jackson.jaxrs.json.JsonEndpointConfig;
import com.ibm.ssm.rest.BaseObject;
import com.ibm.ssm.rest.BaseResource;
import com.ibm.ssm.rest.PaginatedObjectCollection;
import com.ibm.ssm.rest.annotations.LinkedResource;
import com.ibm.ssm.rest.annotations.Resource;
import com.ibm.ssm.rest.util.EtagUtility;
import com.ibm.ssm.rest.util.ReflectionUtility;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.UriInfo;
import javax.ws.rs.ext.Provider;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.reflect.FieldUtils;

@Provider
public class JacksonUberProvider extends JacksonJaxbJsonProvider {
    /**
     * Matches a path placeholder such as {tenantId}, capturing the word inside the braces for
     * replaceVariables.
     */
    private static final Pattern PATTERN = Pattern.compile("\\{(\\w+)\\}");

    /**
     * Finds an innermost select group: a word followed by braces holding words, commas or *, for
     * example owner{id,email}. The braces cannot contain another brace, so nested groups are
     * matched innermost first.
     */
    private static final Pattern PATTERN_NESTED = Pattern.compile("\\w+\\{[\\*?|\\w+\\,?\\*?|\\w+]*\\}");

    /**
     * Picks the tokens out of a select group: either a lone * or a run of word characters.
     */
    private static final Pattern PATTERN_WORD = Pattern.compile("\\*|\\w+");

    /**
     * Strips brace bodies shaped like PATTERN_NESTED but without the leading word, so
     * owner{id,email} becomes owner for the next parsing pass.
     */
    private static final Pattern PATTERN_REPLACE = Pattern.compile("\\{[\\*?|\\w+\\,?\\*?|\\w+]*\\}");

    /**
     * Accepts only a dotted chain of JavaScript-style identifiers, such as app.handlers.done, as a
     * JSONP callback name.
     */
    private static final Pattern PATTERN_CALLBACK = Pattern.compile("[a-zA-Z_$][\\w$]*(\\.[a-zA-Z_$][\\w$]*)*");

    /**
     * These request-scoped objects are injected by the JAX-RS runtime, and the helpers read query
     * parameters, headers and attributes from them rather than taking them as arguments.
     */
    @Context
    private HttpServletRequest _request;

    @Context
    private HttpServletResponse _response;

    @Context
    private HttpHeaders _httpHeaders;

    @Context
    private UriInfo _uriInfo;

    @Override
    public void writeTo(Object value, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType,
        MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream)
        throws IOException {
        // Any query string, such as select, offset or limit, turns ETag handling off for this
        // response.
        String currentETag = !isFiltered() ? weakETAG(value) : null;
        // The content type always declares UTF-8, which matches the UTF8 generator created below.
        httpHeaders.putSingle(HttpHeaders.CONTENT_TYPE, mediaType.toString()+"; charset=utf-8");
        String callback = _request.getParameter(getJsonCallbackParameter());
        // A callback that fails PATTERN_CALLBACK is ignored and plain JSON is written instead.
        boolean hasCallback = (callback != null) && PATTERN_CALLBACK.matcher(callback).matches();
        String xssSafeParameter = _request.getParameter(getXssSafeParameter());
        // The header turns XSS-safe mode on just by being present, whatever its value. The
        // parameter turns it on only if Boolean.valueOf reads it as true, in any letter case.
        boolean useXssSafe = (_httpHeaders.getRequestHeaders().getFirst(getXssSafeHeaderName()) != null) ||
                             ((xssSafeParameter != null) && Boolean.valueOf(xssSafeParameter));

        JsonEndpointConfig endpoint;
        AnnotationBundleKey key = new AnnotationBundleKey(annotations, type);
        // The XSS-safe config is built fresh for each request and never stored in _writers, so the
        // shared cache holds only normal configs.
        if(useXssSafe) {
            endpoint = getXSSSafeEndpoint(type, mediaType, annotations);
        } else {
            // _writers is shared across requests, so each read and write is synchronized. Two
            // threads can both miss and build a config, and the later put replaces the earlier
            // one.
            synchronized (_writers) {
                endpoint = _writers.get(key);
            }
            if (endpoint == null) {
                ObjectMapper mapper = locateMapper(type, mediaType);
                endpoint = _configForWriting(mapper, annotations);
                synchronized (_writers) {
                    _writers.put(key.immutableKey(), endpoint);
                }
            }
        }

        ObjectWriter writer = endpoint.getWriter();
        JsonGenerator jg = writer.getFactory().createGenerator(entityStream, JsonEncoding.UTF8);
        try {
            if (writer.isEnabled(SerializationFeature.INDENT_OUTPUT)) {
                jg.useDefaultPrettyPrinter();
            }
            ObjectMapper mapper = (ObjectMapper) writer.getFactory().getCodec();
            // The value becomes a tree first so hrefs, links and attribute filtering can be
            // applied to it. The tree, not the original object, is what gets serialized below.
            JsonNode jsonNode = mapper.convertValue(value, JsonNode.class);
            updateJsonOutput(value, jsonNode);
            // The finished tree is what gets wrapped for a JSONP callback.
            if (hasCallback && !(value instanceof JSONPObject) && !(value instanceof JSONWrappedObject)) {
                value = new JSONPObject(callback, jsonNode);
                writer = writer.withType(JSONPObject.class);
            } else {
                value = endpoint.modifyBeforeWrite(jsonNode);
            }
            if(currentETag != null) {
            	// Set both ETAG and Vary headers
            	httpHeaders.putSingle("ETag", currentETag);
            	httpHeaders.putSingle("Vary", "Accept-Language, Accept-Encoding");
            	
            	// Conditional checks apply to GET only. For other methods the ETag header is set
            	// and the body is still written.
            	if(_request.getMethod().equals("GET")) {
                	boolean status = conditionalEtagValidation(currentETag);
                	if(!status) {
                		// Returning here leaves the body empty, because conditionalEtagValidation
                		// has already set 304 or 412 on the servlet response.
                		return;
                	}
            	}
            }
            
            writer.writeValue(jg, value);
        } finally {
            jg.close();
        }
    }
    
    /**
     * Builds a weak validator from EtagUtility's hash, so 12345 becomes W/12345. A null hash means
     * no ETag, which also skips conditional handling in writeTo.
     */
    private String weakETAG(Object value) {
    	Integer etag = EtagUtility.calculateEtag(value);	
    	if(etag == null) {
    		return null;	
    	}
    	return "W/" + etag;
    }
    
    private boolean isFiltered() {
    	String queryString = _request.getQueryString();
    	if(queryString != null && queryString.length() > 0)
    		return true;
    	return false;
    }
    
    /**
     * Returns whether writeTo should go on to write the body; false means a status has been set
     * and the body must be left out. Tags are compared by exact string equality with the current
     * W/-prefixed value, so a header that lists several tags, or uses *, does not match.
     */
    private boolean conditionalEtagValidation(String currentETag) {
    	String etagIfNoneMatch = _request.getHeader("If-None-Match");
		String etagIfMatch = _request.getHeader("If-Match");
		// Sending both If-None-Match and If-Match is rejected with 412 before either tag is
		// compared.
		if(etagIfNoneMatch != null && etagIfNoneMatch.length() > 0
				&& etagIfMatch != null
				&& etagIfMatch.length() > 0) {
			_response.setStatus(HttpServletResponse.SC_PRECONDITION_FAILED);
			return false;
		} else if (etagIfNoneMatch != null && etagIfNoneMatch.length() > 0) {
			// A matching If-None-Match yields 304, and any If-Modified-Since value from the
			// request is echoed back as Last-Modified.
			if(currentETag.equals(etagIfNoneMatch)) {
				_response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
				String sinceModifiedToken = _request.getHeader("If-Modified-Since"); 
				if(sinceModifiedToken != null) {
					_response.setHeader("Last-Modified", sinceModifiedToken);
				}
				return false;
			}
			else {
				// On a mismatch the body is written, with Last-Modified set to the current time
				// truncated to whole seconds.
				Calendar cal = Calendar.getInstance();
	            cal.set(Calendar.MILLISECOND, 0);
	            Date lastModified = cal.getTime();
	            _response.setDateHeader("Last-Modified", lastModified.getTime());
			}
		}else if (etagIfMatch != null && etagIfMatch.length() > 0) {
	        // If-Match must equal the current tag exactly or the request fails with 412. On a
	        // match the body follows, with Last-Modified set as above.
	        if (!currentETag.equals(etagIfMatch)) {
	            _response.setStatus(HttpServletResponse.SC_PRECONDITION_FAILED);
	            return false;
	        } else {
	            Calendar cal = Calendar.getInstance();
	           cal.set(Calendar.MILLISECOND, 0);
	           Date lastModified = cal.getTime();
	           _response.setDateHeader("Last-Modified", lastModified.getTime());
	        }
		}
		// With neither header present no status is changed and the body is written.
		return true;
    }

    /**
     * A tree with an array named data is treated as a paginated collection, so the value must then
     * be a PaginatedObjectCollection or the cast fails. Any other value is handled as a single
     * object.
     */
    private void updateJsonOutput(Object object, JsonNode jsonNode) {
        if (jsonNode.has("data") && (jsonNode.get("data").isArray())) {
            String offset = _uriInfo.getQueryParameters().getFirst("offset");
            String limit = _uriInfo.getQueryParameters().getFirst("limit");
            PaginatedObjectCollection<?> collection = (PaginatedObjectCollection<?>)object;
            int totalCount = collection.getTotalCount();
            int currentCount = collection.getCurrentCount();
            int defaultLimit = collection.getDefaultLimit();
            // A missing offset means 0, and a missing limit falls back to the collection's
            // default. A non-numeric value makes Integer.parseInt throw NumberFormatException.
            int currentOffset = (offset == null) ? 0 : Integer.parseInt(offset);
            int currentLimit = (limit == null) ? defaultLimit : Integer.parseInt(limit);

            // Paging links are added only when the page holds items. Example: offset 20, limit 10,
            // total 45 gives previous offset 10 and, since 30 < 45, next offset 30. With offset 5
            // and limit 10, previous is clamped to 0.
            if (currentCount > 0) {
                if (currentOffset > 0) {
                    int prevOffset = currentOffset - currentLimit;
                    prevOffset = (prevOffset < 0) ? 0 : prevOffset;
                    // The absolute link is cut so it starts at the base URI's path, which drops
                    // the scheme and host.
                    String previous = _uriInfo.getAbsolutePathBuilder().queryParam("offset", prevOffset)
                                                                       .queryParam("limit", currentLimit)
                                                                       .build().toString();
                    ((ObjectNode) jsonNode).put("previous", previous.substring(previous.indexOf(_uriInfo.getBaseUri().getPath())));
                }
                if ((currentOffset + currentLimit) < totalCount) {
                    int nextOffset = (currentOffset + currentLimit);
                    String next = _uriInfo.getAbsolutePathBuilder().queryParam("offset", nextOffset)
                                                                      .queryParam("limit", currentLimit)
                                                                      .build().toString();
                    ((ObjectNode) jsonNode).put("next", next.substring(next.indexOf(_uriInfo.getBaseUri().getPath())));
                }
            }

            // Tree elements and collection items are paired by position, and the loop stops at
            // whichever runs out first.
            Iterator<JsonNode> itrNode = jsonNode.path("data").elements();
            Iterator<?> itrObject = collection.getData().iterator();
            while (itrNode.hasNext() && itrObject.hasNext()) {
                JsonNode jNode = itrNode.next();
                Object obj = itrObject.next();
                updateJsonNodeData(obj, jNode);
            }
        } else {
            updateJsonNodeData(object, jsonNode);
        }
    }

    private void updateJsonNodeData(Object object, JsonNode jsonNode) {
        if (!(jsonNode instanceof ObjectNode))
            return;

        // Add self link
        ObjectNode objectNode = (ObjectNode)jsonNode;
        Class clazz = object.getClass();
        // The object's JSON must carry an id, which becomes the last segment of the href and the
        // parent id for nested links.
        String parentId = objectNode.get("id").asText();
        if (clazz == null)
            return;

        // Example: a base URI ending in /app/api/ with context path /app becomes /app/api, after
        // the trailing slash and everything before the context path are removed.
        String baseURI = _uriInfo.getBaseUri().toString();
        // Remove last forward slash if any at the end
        if(baseURI.charAt(baseURI.length()-1) == '/') {
        	baseURI =  baseURI.substring(0, baseURI.length()-1);
        }
        // Remove the network address part and keep the context
        baseURI =  baseURI.substring(baseURI.indexOf(_request.getContextPath()));
        
        // The runtime class must carry @Resource. Its path, with placeholders filled in from the
        // object's fields, forms the href: /app/api, users and 42 give /app/api/users/42.
        Resource classResource = (Resource)clazz.getAnnotation(Resource.class);
        String parentPath = classResource.path();
        parentPath = replaceVariables(parentPath, object);

        objectNode.put("href", buildURI(baseURI, parentPath, parentId));
        // Parses select into the request attribute before getSelectAttributes reads it below. This
        // runs again for every decorated object.
        initSelectedProperties();
        String[] attributes = classResource.attributes();
        // A select list without braces, stored under toplevel, replaces the annotation's attribute
        // list for every object in this request.
        String[] overridingAttributes = getSelectAttributes("toplevel");

        if (overridingAttributes != null && overridingAttributes.length > 0)
            attributes = overridingAttributes;

        filterAttributes(objectNode, attributes, false);

        // One set is shared by all recursion for this object, so links from nested linked
        // resources also land in this object's links array. Map equality drops duplicate rel and
        // href pairs.
        Set<Map> set = new HashSet<Map>();
        handleLinkedResourceAttributes(object, jsonNode, attributes, baseURI, parentPath, set, parentId);

        if (set.size() > 0) {
            objectNode.putPOJO("links", set);
        }
    }

    /**
     * Fills each {name} placeholder with the toString of the field of that name, read with forced
     * access; tenants/{tenantId}/users with tenantId 7 gives tenants/7/users. If a field cannot be
     * read, the stack trace is printed and its placeholder is left in place.
     */
    private String replaceVariables(String path, Object object) {
        Matcher m = PATTERN.matcher(path);
        while (m.find()) {
            try {
                String propName = m.group(1);
                // quoteReplacement keeps $ and backslashes in field values literal, and replaceAll
                // also replaces repeats of the same placeholder.
                path = path.replaceAll("\\{" + propName + "\\}",
                                             Matcher.quoteReplacement(FieldUtils.readField(object, propName, true).toString()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return path;
    }

    @SuppressWarnings("rawtypes")
    private void handleLinkedResourceAttributes(Object object, JsonNode jsonNode, String[] attributes, String baseURI, String parentPath, Set<Map> set, String parentId) {
        LinkedResource linkedResource;
        Class clazz = object.getClass();
        List<Field> fields = ReflectionUtility.getAvailableFields(clazz);
        for (Field field : fields) {
            String attributeName = field.getName();
        	JsonProperty jsonProperty = field.getAnnotation(JsonProperty.class);
        	// A non-empty @JsonProperty name is the key that appears in the tree, so it is the one
        	// used to find the node.
        	if(jsonProperty != null && !jsonProperty.value().equals("")) {
        		attributeName = jsonProperty.value();
        	}
        	// Skip fields that are not present in the json
        	if (!jsonNode.has(attributeName)) {
        		continue;
        	}
        	
            Map<String,String> map = new HashMap<String,String>();
            String newBaseURI = null;
            if ((linkedResource = field.getAnnotation(LinkedResource.class)) != null) {
                JsonNode idNode = null;
                String id = null;
                JsonNode jn = jsonNode.get(attributeName);
                Object value;
                try {
                    value = FieldUtils.readField(field, object, true);
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
                // An array node requires the field value to be a Collection or an Object array, or
                // the cast fails.
                if (jn.isArray()) {
                    Iterator<JsonNode> itr = jn.iterator();
                    // Tree elements and the field's elements are paired by position.
                    Iterator<?> itrObject = (value instanceof Collection) ? ((Collection<?>) value).iterator()
                                                                          : Arrays.asList((Object[]) value).iterator();
                    while (itr.hasNext()) {
                        JsonNode node = itr.next();
                        Object element = itrObject.next();
                        idNode = node.get("id");
                        id = idNode.asText();
                        // Context-sensitive hrefs nest under the parent's own href, for example
                        // /app/api/users/42/roles/3. Other hrefs hang directly off the base URI.
                        if(linkedResource.contextSensitive()) {
                        	newBaseURI = buildURI(baseURI, parentPath, parentId);
                        	String linkPath = replaceVariables(linkedResource.path(), object);
                        	((ObjectNode)node).put("href", buildURI(newBaseURI,linkPath, node.get("id").asText()));
                        } else {
    	                    String linkPath = replaceVariables(linkedResource.path(), object);
                        	((ObjectNode)node).put("href", buildURI(baseURI, linkPath, node.get("id").asText()));
                        }
                        // A select group named after this attribute, such as roles{id,name},
                        // overrides the annotation's attributes for each element.
                        String[] linkedAttributes = linkedResource.attributes();
                        String[] overridingLinkedAttributes = getSelectAttributes(attributeName);

                        if (overridingLinkedAttributes != null && overridingLinkedAttributes.length > 0)
                            linkedAttributes = overridingLinkedAttributes;

                        filterAttributes(node, linkedAttributes, true);
                        // Recursion happens only when some attributes are kept, and it uses the
                        // element object and its id as the new parent.
                        if (linkedAttributes.length > 0) {
                            handleLinkedResourceAttributes(element, node, linkedAttributes, baseURI, linkedResource.path(), set, id);
                        }
                    }
                } else {
                    idNode = jn.get("id");
                    // A single embedded node without an id gets no href and no filtering, but it
                    // still produces a link below.
                    if (idNode != null) {
                        id = idNode.asText();
                        if(linkedResource.contextSensitive()) {
                        	newBaseURI = buildURI(baseURI, parentPath, parentId);
                        	String linkPath = replaceVariables(linkedResource.path(), object);
                        	((ObjectNode)jn).put("href", buildURI(newBaseURI,linkPath, id));
                        } else {
    	                    String linkPath = replaceVariables(linkedResource.path(), object);
                        	((ObjectNode)jn).put("href", buildURI(baseURI, linkPath, id));
                        }
                        String[] linkedAttributes = linkedResource.attributes();
                        String[] overridingLinkedAttributes = getSelectAttributes(attributeName);

                        if (overridingLinkedAttributes != null && overridingLinkedAttributes.length > 0)
                            linkedAttributes = overridingLinkedAttributes;

                        filterAttributes(jn, linkedAttributes, true);
                        if (linkedAttributes.length > 0) {
                            handleLinkedResourceAttributes(value, jn, linkedAttributes, baseURI, linkedResource.path(), set, id);
                        }
                    }
                    
                }
                
                // The link is named after the JSON attribute. Context-sensitive links point at the
                // path under the parent, with no id. Other links point at the linked id, which for
                // an array is the last element's id.
                String linkRel = attributeName;
                String linkUri = null;
                if(linkedResource.contextSensitive()) {
                	String linkPath = replaceVariables(linkedResource.path(), object);
                	linkUri = buildURI(baseURI, parentPath, parentId, linkPath);
                } else {
                	String linkPath = replaceVariables(linkedResource.path(), object);
                	linkUri = buildURI(baseURI, linkPath, id);
                }
                map.put("rel", linkRel);
                map.put("href", linkUri);
                set.add(map);

            }
        }
    }

    /**
     * Keeps only the listed attributes plus href. A list starting with * keeps everything, and an
     * empty list strips all but href. Names are collected first and removed afterwards, so the
     * node is not changed while its field names are being iterated.
     */
    private void filterAttributes(JsonNode node, String[] attributes, boolean isLinkedResource) {
        if (attributes != null && attributes.length > 0 && attributes[0].equals("*"))
            return;
        Iterator<String> fieldNames = node.fieldNames();
        Collection<String> col = new  ArrayList<String>();

        while (fieldNames.hasNext()) {
            String fieldName = fieldNames.next();
            if(ArrayUtils.indexOf(attributes, fieldName) == -1 && !fieldName.equals("href"))
                col.add(fieldName);
        }

        ((ObjectNode)node).remove(col);
    }

    /**
     * Joins the parts with '/', so /app/api, users and 42 give /app/api/users/42. Slashes already
     * inside a part are kept as they are.
     */
    private String buildURI(Object... objects) {
        return StringUtils.join(objects, '/');
    }

    /**
     * Parses select into a map from an attribute name to the attributes to keep, and stores it as
     * the selectedProperty request attribute. Each pass takes the innermost groups, strips their
     * braces and repeats. Example: name,owner{id,email} gives owner=[id,email] and then
     * toplevel=[name,owner].
     */
    private void initSelectedProperties() {
    	String select =  _uriInfo.getQueryParameters().getFirst("select");
    	// Without select nothing is stored, so getSelectAttributes returns null and the annotation
    	// attributes apply.
    	if (select == null)
    		return; 

    	Map<String, List<String>> selectedProperties = new HashMap<String, List<String>>();
    	boolean found;
    	
    	while(true) {
    		found = false;
    		Matcher match = PATTERN_NESTED.matcher(select);
    		while(match.find()) {
    			found = true;
    			String str = match.group();
    			Matcher matchWord = PATTERN_WORD.matcher(str);
    			String key = null;
    			List<String> value = new ArrayList<String>();
    			int i = 1;
    			while(matchWord.find()) {
    				// The first token of a group is its key and the rest are its values. A * among
    				// the values replaces the whole list with just *.
    				if(1 == i++) {
    					key = matchWord.group();
    				} else {
    					String val = matchWord.group();
    					if("*".equals(val)) {
    						value.clear();
    						value.add(val);
    						break;
    					}
    					value.add(val);
    				}
    			}

    			if(key != null) {
    				// If a key appears in a later group, that group's list replaces the earlier
    				// one.
    				selectedProperties.put(key, value);
    			}
    		}
    		// When no brace groups remain, the rest of the string is the top-level list and the
    		// map is published on the request.
    		if(!found) {
    			Matcher matchWord = PATTERN_WORD.matcher(select);
    			String key = "toplevel";
    			List<String> value = new ArrayList<String>();
    			while(matchWord.find()) {
    				String val = matchWord.group();
    				if("*".equals(val)) {
						value.clear();
						value.add(val);
						break;
					}
    				value.add(val);
    			}
    			if(key != null) {
    				selectedProperties.put(key, value);
    			}
    			_request.setAttribute("selectedProperty", selectedProperties);
    			return;
    		}
    		// Removing the brace bodies turns owner{id,email} into owner, so the enclosing group
    		// becomes innermost on the next pass. For example, a{b{c}} takes three passes.
    		select = PATTERN_REPLACE.matcher(select).replaceAll("");
    	}
    }


	/**
	 * Returns the selected attributes for a name, or null when select was absent or named no such
	 * group. Callers treat null and an empty array alike and fall back to the annotation
	 * attributes.
	 */
	private String[] getSelectAttributes(String propertyName) {
		Map<String, List<String>> map = (Map<String, List<String>>)_request.getAttribute("selectedProperty");
		if(map != null && map.get(propertyName) != null) {
			return map.get(propertyName).toArray(new String[map.get(propertyName).size()]);
		}
		return null;
	}

	/**
	 * Builds a writer config whose mapper also uses JsonHtmlXssSerializer. The mapper is copied so
	 * the located mapper keeps its own factory, and a new serializer provider is installed so
	 * serializers resolved through the original are not reused.
	 */
	private JsonEndpointConfig getXSSSafeEndpoint(Class<?> type, MediaType mediaType,
		Annotation[] annotations) {

        ObjectMapper mapper = locateMapper(type, mediaType);
        SerializerFactory serializerFactory = mapper.getSerializerFactory();
        mapper = mapper.copy();
        mapper.setSerializerProvider(new DefaultSerializerProvider.Impl());
        SimpleSerializers serializers = new SimpleSerializers();
        serializers.addSerializer(new JsonHtmlXssSerializer());
        mapper.setSerializerFactory(serializerFactory.withAdditionalSerializers(serializers));
        return JsonEndpointConfig.forWriting(mapper, annotations, _jsonpFunctionName);
    }

    /**
     * Parameter and header names are protected methods, so a subclass can rename them.
     */
    protected String getJsonCallbackParameter() {
        return "jsoncallback";
    }

    protected String getXssSafeParameter() {
        return "xssSafe";
    }

    protected String getXssSafeHeaderName() {
        return "X-XSS-Safe";
    }

    protected String getPrettyPrintParameter() {
        return "pretty";
    }

    /**
     * Reads a request body and binds BaseObject targets to the concrete class given by the matched
     * resource. For POST, PUT and PATCH it also records which attributes the body contained.
     */
    @Override
    public Object readFrom(Class<Object> type, Type genericType, Annotation[] annotations,
        MediaType mediaType, MultivaluedMap<String, String> httpHeaders, InputStream entityStream)
        throws IOException {

        // The first matched resource must be a BaseResource. Its meta class replaces a BaseObject
        // target type, so the body binds to the resource's concrete class.
        @SuppressWarnings("rawtypes")
        BaseResource<BaseObject> resource = (BaseResource)_uriInfo.getMatchedResources().get(0);
        if((genericType instanceof Class) && BaseObject.class.isAssignableFrom((Class<?>) genericType))
        	genericType = resource.getMetaClass();

        				
        AnnotationBundleKey key = new AnnotationBundleKey(annotations, type);
        JsonEndpointConfig endpoint;
        synchronized (_readers) {
            endpoint = _readers.get(key);
        }
        // On a cache miss the config is built from the located mapper for this call.
        if (endpoint == null) { // not yet; let's do slower check
            ObjectMapper mapper = locateMapper(type, mediaType);
            endpoint = _configForReading(mapper, annotations);
        }

        ObjectReader reader = endpoint.getReader();
        JsonParser jp = _createParser(reader, entityStream);

        // An empty body yields null rather than an error.
        if (jp == null || jp.nextToken() == null)
            return null;

        if ((Class<?>) type == JsonParser.class) {
            return jp;
        }

        // The body is buffered in a TokenBuffer so it can be parsed twice: once to bind the object
        // and once to collect its field names.
        JacksonDeserializers.TokenBufferDeserializer tbd =  new JacksonDeserializers.TokenBufferDeserializer();
        TokenBuffer tb = tbd.deserialize(jp, null);
        Object obj =  reader.withType(genericType).readValue(tb.asParser());
        // Only a BaseObject result of a write method gets the set of attribute names that were
        // present in the body.
        if(obj instanceof BaseObject 
        		&& (_request.getMethod().equals("POST") 
        				|| _request.getMethod().equals("PUT")
        				|| _request.getMethod().equals("PATCH"))) {
	        setUpdatedAttributes((BaseObject)obj, tb.asParser());
        }
        return obj;
    }

	/**
	 * Records the JSON keys of one object and reads tokens until that object's END_OBJECT. It
	 * recurses into nested objects and arrays whose field values are BaseObjects, using each JSON
	 * key directly as the Java field name.
	 */
	private void setUpdatedAttributes(BaseObject obj, JsonParser jParser) throws IOException {
		Set<String> updatedAttributes = new HashSet<String>(); 
		// A nested object's opening brace was already read by the caller.
		boolean root = (jParser.getCurrentToken() == JsonToken.START_OBJECT);
		String fieldName = jParser.getCurrentName();
		// fieldName holds the most recent key, so a START_ARRAY or START_OBJECT is credited to the
		// field whose value it opens.
		for(JsonToken jToken = jParser.nextToken(); (jToken != JsonToken.END_OBJECT); jToken = jParser.nextToken()) {
				// For an array, each BaseObject element in the field's collection consumes the
				// next object in the array, pairing them by position. The loop then passes over
				// END_ARRAY.
				if(jToken == JsonToken.START_ARRAY) {
					if(fieldName != null && fieldName.length() > 0) {
						try {
							Object collection = FieldUtils.readField(obj, fieldName, true);
							if(collection != null
									&& collection instanceof Collection<?>) {
								for(Object sub: (Collection<?>)collection) {
									if(sub != null
											&& sub instanceof BaseObject) {
										setUpdatedAttributes((BaseObject)sub, jParser);
									}
								}
							}
						} catch (Exception e) {
							throw new RuntimeException(e);
						}
					}
				} else if (jToken == JsonToken.START_OBJECT) {
					// The first START_OBJECT is this object's own opening brace. Only later ones
					// belong to nested fields; those that are not a BaseObject are skipped.
					if(!root) {
						root = true;
					} else {
						if(fieldName != null && fieldName.length() > 0) {
							try {
								Object sub = FieldUtils.readField(obj, fieldName, true);
								if(sub != null
										&& sub instanceof BaseObject) {
									setUpdatedAttributes((BaseObject)sub, jParser);
								} else {
									// A nested value that is not a BaseObject is skipped whole, so
									// its keys are not recorded as this object's.
									jParser.skipChildren();
								}
							} catch (Exception e) {
								throw new RuntimeException(e);
							}
						}
					}
				} 
				else if (jToken == JsonToken.FIELD_NAME) {
					fieldName = jParser.getCurrentName();
					updatedAttributes.add(fieldName);
				}
		}
		
		// Names are set only when at least one key was seen, so an empty object leaves the
		// object's updated names unchanged.
		if(updatedAttributes != null && updatedAttributes.size() > 0) {
			obj.setUpdatedAttributeNames(updatedAttributes);
		}
	}
}
