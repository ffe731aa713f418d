package com.ibm.ssm.rest.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Defines the annotation for a REST Resource object
 * <p>This annotation is used to define a POJO as a REST resource
 */
@Inherited
@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = { ElementType.TYPE })
public @interface Resource {

	/**
	 * Friendly name for the resource
	 */
	String name();

	/**
	 * Base REST API path
	 */
	String path();

	/**
	 * List of attributes associated to the resource
	 * <br>
	 * By default all attributes are included unless specified otherwise
	 */
	String[] attributes() default { "*" };
}
