/*
 * Through @HttpMethod, JAX-RS routes PATCH requests to resource methods annotated with this; the
 * constant holds the verb name.
 */
package com.ibm.ssm.rest.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.ws.rs.HttpMethod;

@Target(value = { ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
@HttpMethod(PATCH.PATCH)
public @interface PATCH {
	public static final String PATCH = "PATCH";
}
