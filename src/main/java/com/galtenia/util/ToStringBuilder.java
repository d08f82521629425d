/*
 * Walks the class chain from the object's runtime class up to, but not including, Object. It
 * appends every non-static field as name=value, the subclass's fields before those of its
 * superclasses.
 */
package com.galtenia.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Builds toString texts by reflection: the class name with each field and its value.
 */
public class ToStringBuilder {

	public static String build(Object object) {
		StringBuilder result = new StringBuilder(object.getClass().getSimpleName()).append('[');
		String separator = "";
		for (Class<?> type = object.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
			for (Field field : type.getDeclaredFields()) {
				if (Modifier.isStatic(field.getModifiers()))
					continue;
				// Lets get read private fields; if the read still fails, the field prints as
				// "name=?" and the walk goes on.
				field.setAccessible(true);
				try {
					result.append(separator).append(field.getName()).append('=').append(field.get(object));
				} catch (IllegalAccessException e) {
					result.append(separator).append(field.getName()).append("=?");
				}
				// Set only after the first field, so the text has no leading comma.
				separator = ", ";
			}
		}
		return result.append(']').toString();
	}
}
