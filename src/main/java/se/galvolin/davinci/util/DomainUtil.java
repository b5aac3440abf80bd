/*
 * Makes a shallow copy of a Domain object into an instance of the class that the Application maps
 * its class to. The target is built with its no-argument constructor. Then each non-static field
 * declared in the source class and its superclasses is copied, but only for classes the target
 * extends or equals, and objects referenced by those fields are shared, not copied.
 */
package se.galvolin.davinci.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import se.galvolin.davinci.Application;
import se.galvolin.davinci.connector.Domain;

public final class DomainUtil {

    @SuppressWarnings("unchecked")
    public static <T extends Domain> T clone(Application application, Class<T> domainClass, T clone) {
        Class<?> cloneTo = application.domainConversion(domainClass);
        T result;
        try {
            result = (T) cloneTo.newInstance();
        }
        catch (Exception ex) {
            throw new RuntimeException(ex);
        }
        Class<?> clazz = domainClass;
        while (clazz != null) {
            // Example: the source class A extends B, and the target C extends only B. A's fields
            // are skipped and B's are copied, while fields declared only in C keep their
            // constructor values.
            if (clazz.isAssignableFrom(cloneTo)) {
                for (Field field : clazz.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers())) {
                        continue;
                    }
                    field.setAccessible(true);
                    try {
                        field.set(result, field.get(clone));
                    }
                    catch (Exception ex) {
                        throw new RuntimeException(ex);
                    }
                }
            }
            clazz = clazz.getSuperclass();
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    public static <T extends Domain> T clone(Application application, T clone) {
        return clone(application, (Class<T>) clone.getClass(), clone);
    }

}
