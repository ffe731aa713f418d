package com.ibm.ssm.rest;

import java.util.Set;

/**
 * Defines basic class that all DTOs will extend as they are used in the REST API
 */
public interface BaseObject {

	/**
	 * Stores the attribute names that where updated
	 * @param attrNames set of updated attribute names
	 */
	public void setUpdatedAttributeNames(final Set<String> attrNames);
	

}
