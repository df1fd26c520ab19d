/*
 * Reflection helpers.
 */
package monitor.core.reflect;

import java.lang.reflect.Field;

public final class ReflectUtils {
    private ReflectUtils() {
    }

    /**
     * The value of a static field declared by the given class, read even when it is not public.
     */
    public static Object getStaticField(Class<?> clazz, String name) throws Exception {
        final Field field = clazz.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }
}
