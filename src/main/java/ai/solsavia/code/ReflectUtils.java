/*
 * Loads classes by name, reads fields and calls methods through reflection, turning each failure
 * into a null or false result. loadClass, loadFirstClass and isInstanceOfAny share classCache for
 * classes they found and missingClassNames for names that failed. A name therefore reaches
 * Class.forName at most once while it stays cached or listed. getFieldValueFromClasses joins
 * loadFirstClass with getFieldValue, which reads through findField.
 */
package ai.solsavia.code;

import android.util.LruCache;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

/**
 * Utility class for reflection-based operations: invoking methods, reading field values,
 * loading classes by name with caching, and instance checks against class names.
 */
public class ReflectUtils {
    /**
     * Holds up to 64 loaded classes; past that the least recently used entry is evicted, and
     * Class.forName runs again for it on the next lookup.
     */
    public static final LruCache<String, Class<?>> classCache = new LruCache<>(64);
    /**
     * Names listed here are skipped without a load attempt and yield null or no match.
     */
    public static final Set<String> missingClassNames = new HashSet<>();

    public static <T> T invokeMethod(Object target, String methodName, Object... args) {
        Method method;
        // Parameter types come from the runtime classes of args, so each arg must be non-null, and
        // a method declared with a primitive parameter such as int is not matched by a boxed
        // Integer argument.
        Class<?>[] paramTypes = new Class<?>[args.length];
        for (int i = 0; i < args.length; i++) {
            paramTypes[i] = args[i].getClass();
        }
        try {
            // getMethod finds only public methods, inherited ones included; when none matches, the
            // result is null.
            method = target.getClass().getMethod(methodName, paramTypes);
        } catch (NoSuchMethodException unused) {
            method = null;
        }
        if (method != null) {
            try {
                return (T) method.invoke(target, args);
            } catch (Exception unused2) {
            }
        }
        return null;
    }

    private static Field findField(Class<?> cls, String[] fieldNames) {
        if (fieldNames == null || fieldNames.length == 0) {
            return null;
        }
        Field field = null;
        for (int i = 0; i < fieldNames.length; i++) {
            try {
                // getDeclaredField looks only at cls itself, not its superclasses; the first
                // listed name that exists wins.
                field = cls.getDeclaredField(fieldNames[i]);
            } catch (NoSuchFieldException unused) {
                field = null;
            }
            if (field != null) {
                break;
            }
        }
        if (field != null) {
            try {
                field.setAccessible(true);
                return field;
            } catch (Exception unused2) {
            }
        }
        return null;
    }

    /**
     * Returns null when no listed field exists or it cannot be read; target may be null only for
     * static fields.
     */
    public static <T> T getFieldValue(Class<?> cls, Object target, String... fieldNames) {
        try {
            Field field = findField(cls, fieldNames);
            if (field != null) {
                try {
                    return (T) field.get(target);
                } catch (Exception unused) {
                }
            }
        } catch (Exception unused2) {
        }
        return null;
    }

    public static Class<?> loadClass(String className) {
        Class<?> cls;
        try {
            cls = classCache.get(className);
            if (cls == null) {
                if (!missingClassNames.contains(className)) {
                    // Only ClassNotFoundException marks the name as missing; other failures return
                    // null and let a later call retry.
                    cls = Class.forName(className);
                    classCache.put(className, cls);
                } else {
                    return null;
                }
            }
            return cls;
        } catch (ClassNotFoundException e) {
            missingClassNames.add(className);
            return null;
        } catch (Exception e2) {
            return null;
        }
    }

    public static Class<?> loadFirstClass(String[] classNames) {
        Class<?> cls;
        if (classNames != null && classNames.length != 0) {
            cls = null;
            for (int i = 0; i < classNames.length; i++) {
                try {
                    cls = classCache.get(classNames[i]);
                    // Unlike loadClass, any exception here marks the name missing. For
                    // {"a.B","c.D"} with a.B absent, a.B is listed and c.D is returned.
                    if (cls == null && !missingClassNames.contains(classNames[i])) {
                        cls = Class.forName(classNames[i]);
                        classCache.put(classNames[i], cls);
                    }
                } catch (Exception e) {
                    missingClassNames.add(classNames[i]);
                    cls = null;
                }
                if (cls != null) {
                    break;
                }
            }
        } else {
            return null;
        }
        return cls;
    }

    public static <T> T getFieldValueFromClasses(String[] classNames, Object target, String... fieldNames) {
        Class<?> cls = loadFirstClass(classNames);
        if (cls != null) {
            return getFieldValue(cls, target, fieldNames);
        }
        return null;
    }

    public static boolean isInstanceOfAny(Object obj, String... classNames) {
        if (classNames.length == 0) {
            return false;
        }
        boolean isInstance = false;
        for (String className : classNames) {
            try {
                Class<?> cls = classCache.get(className);
                if (cls == null && !missingClassNames.contains(className)) {
                    cls = Class.forName(className);
                    classCache.put(className, cls);
                }
                if (cls != null) {
                    // A null obj never matches; the loop stops at the first class that obj is an
                    // instance of.
                    isInstance = cls.isInstance(obj);
                }
            } catch (Exception unused) {
                missingClassNames.add(className);
            }
            if (isInstance) {
                break;
            }
        }
        return isInstance;
    }
}
