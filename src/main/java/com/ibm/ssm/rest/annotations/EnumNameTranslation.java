/*
 * Pairs a language with the translated text of an enum name.
 */
package com.ibm.ssm.rest.annotations;

public @interface EnumNameTranslation {
	String lang();
	String translation();
}
