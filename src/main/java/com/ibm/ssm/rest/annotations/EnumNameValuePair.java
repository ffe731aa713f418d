/*
 * Maps a name to an int value, with optional translations.
 */
package com.ibm.ssm.rest.annotations;

public @interface EnumNameValuePair {
	String name();
	int value();
	EnumNameTranslation[] enumNameTranslations()default{};

}
