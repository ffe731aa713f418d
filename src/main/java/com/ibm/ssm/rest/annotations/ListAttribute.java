/*
 * Runtime field marker listing the allowed name/value pairs for that field; multiSelect, false
 * unless set, permits more than one selection.
 */
package com.ibm.ssm.rest.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(value = {ElementType.FIELD})
@Inherited
@Retention(RetentionPolicy.RUNTIME)
public @interface ListAttribute {
	EnumNameValuePair[] enums();
	
	boolean multiSelect() default false;

}
