package com.ibm.ssm.rest;

/**
 * REST resource serving objects of type T
 * @param <T>
 */
public interface BaseResource<T extends BaseObject> {

	/**
	 * Retrieves the meta data object associated with this resource
	 * @return class of the object
	 */
	Class<? extends BaseObject> getMetaClass();
	
}
