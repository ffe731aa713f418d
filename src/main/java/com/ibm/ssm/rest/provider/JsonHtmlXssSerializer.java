package com.ibm.ssm.rest.provider;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdScalarSerializer;

import java.io.IOException;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Writes string values HTML-escaped, so that "<b>" comes out as "&lt;b&gt;". Used by the XSS-safe
 * endpoint of {@link JacksonUberProvider}.
 */
public class JsonHtmlXssSerializer extends StdScalarSerializer<String> {

	public JsonHtmlXssSerializer() {
		super(String.class);
	}

	@Override
	public void serialize(String value, JsonGenerator jgen, SerializerProvider provider) throws IOException {
		jgen.writeString(StringEscapeUtils.escapeHtml(value));
	}
}
