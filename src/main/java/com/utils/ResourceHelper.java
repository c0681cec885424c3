package com.utils;

/**
 * Finds a resource id by its name in a resource class such as R.string.
 */
public class ResourceHelper {
    /** Returns the id named name in the given class, or defaultId when there is none. */
    public static int getResourceId(Class<?> resourceClass, String name, int defaultId) {
        try {
            return resourceClass.getField(name).getInt(null);
        } catch (Exception e) {
            return defaultId;
        }
    }
}
