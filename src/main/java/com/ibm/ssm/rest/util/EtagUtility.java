package com.ibm.ssm.rest.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.ssm.rest.PaginatedObjectCollection;

public class EtagUtility {
	public static Integer calculateEtag(Object obj) {
		// Paginated collections get no ETag.
		if (obj instanceof PaginatedObjectCollection) {
			return null;
		} else {
			ObjectMapper mapper = new ObjectMapper();
		
			JsonNode jsonData = mapper.convertValue(obj, JsonNode.class);
			// Equal JSON content gives an equal tag whatever the instance; distinct content may
			// still collide.
			return jsonData.hashCode();
		}
	}
	
	public static Boolean ifMatch(Object newObj, Integer refEtag) {
		// The tag is recomputed from the new object and compared; an object without a tag never
		// matches.
		Integer etag = calculateEtag(newObj);
		return (etag != null) && etag.equals(refEtag);
	}
}
