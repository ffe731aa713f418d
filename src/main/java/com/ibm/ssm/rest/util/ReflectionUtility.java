/*
 * Gathers declared fields and methods across the whole superclass chain, subclass first, and looks
 * up a field, or a get-prefixed getter, by name.
 */
package com.ibm.ssm.rest.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class ReflectionUtility {
	/**
	 * Includes private and static fields of every class up to Object; a field name shadowed in a
	 * subclass appears more than once.
	 */
	public static List<Field> getAvailableFields(Class clazz) {
		List<Field> fields = new ArrayList<Field>();
		
		Class classOrSuper = clazz;
		
		// Traverse the class hierarchy and get all available fields.
		do {
			for (Field field : classOrSuper.getDeclaredFields()) 
				fields.add(field);
			
			classOrSuper = classOrSuper.getSuperclass();
		} while (classOrSuper != null);
		
		return fields;
	}
	
	public static Field getAvailableField(Class clazz, String name) {
		List<Field> fields = getAvailableFields(clazz);
		
		if (fields != null) {
			for (Field field : fields) {
				if (field.getName().equals(name)) {
					return field;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Returns null both for a null property and for any failure, such as no matching getter or an
	 * exception thrown while invoking it.
	 */
	public static Object getFieldValue(Object obj, String fieldName) {
	    Object value;
	    
	    try {
			Method m = getGetterMethod(obj.getClass(), fieldName);
			value = m.invoke(obj);
		} catch (Exception e) {
			value = null;
		}
	    
	    return value;
	}
	
	public static List<Method> getAvailableMethods(Class clazz) {
		List<Method> methods = new ArrayList<Method>();
		
		Class classOrSuper = clazz;
		
		// Traverse the class hierarchy and get all available methods.
		do {
			for (Method method : classOrSuper.getDeclaredMethods()) 
				methods.add(method);
			
			classOrSuper = classOrSuper.getSuperclass();
		} while (classOrSuper != null);
		
		return methods;
	}
	
	/**
	 * Returns the first method named get plus the capitalized name, whatever its parameters or
	 * access: "total" matches getTotal, and is-style boolean getters are never found.
	 */
	public static Method getGetterMethod(Class clazz, String name) {
		List<Method> methods = getAvailableMethods(clazz);
		
		if (methods != null) {
			for (Method method : methods) {
				if (method.getName().equals("get" + StringUtils.capitalize(name))) {
					return method;
				}
			}
		}
		
		return null;
	}
}
