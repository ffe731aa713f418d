package com.ibm.ssm.rest.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field as a link to another resource
 */
@Target(value = { ElementType.FIELD })
@Inherited
@Retention(RetentionPolicy.RUNTIME)
public @interface LinkedResource {

	/**
	 * Determines the value for the href value
	 */
	String name();
	
	/**
	 * Determines the full path to request the href value
	 */
	String path();
	
	/**
	 * List of @Resource attributes of the linked object
	 */
	String[] attributes() default {};
	
	// Optional flag that stays false unless the annotated field sets it.
	boolean contextSensitive() default false;
	
}
