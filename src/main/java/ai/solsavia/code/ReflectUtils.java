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
    public static final LruCache<String, Class<?>> classCache = new LruCache<>(64);
    public static final Set<String> missingClassNames = new HashSet<>();

    /**
     * Parameter types come from each argument's runtime class, so a method declared with an
     * interface, supertype or primitive parameter is not matched and null is returned.
     */
    public static <T> T invokeMethod(Object obj, String str, Object... objArr) {
        Method method;
        Class[] clsArr = new Class[objArr.length];
        for (int i = 0; i < objArr.length; i++) {
            // A null argument throws here; this loop sits outside the try, so the exception
            // reaches the caller.
            clsArr[i] = objArr[i].getClass();
        }
        try {
            method = obj.getClass().getMethod(str, clsArr);
        } catch (NoSuchMethodException unused) {
            method = null;
        }
        if (method != null) {
            try {
                // Any failure while invoking, including an exception thrown by the target, is
                // swallowed and reported as null.
                return (T) method.invoke(obj, objArr);
            } catch (Exception unused2) {
            }
        }
        return null;
    }

    /**
     * Tries the names in order and returns the first field declared directly on the class;
     * inherited fields are never found.
     */
    private static Field findField(Class<?> cls, String[] strArr) {
        if (strArr == null || strArr.length == 0) {
            return null;
        }
        Field field = null;
        for (int i = 0; i < strArr.length; i++) {
            try {
                field = cls.getDeclaredField(strArr[i]);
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
     * Returns null when no listed field exists or it cannot be read; obj may be null only for
     * static fields.
     */
    public static <T> T getFieldValue(Class<?> cls, Object obj, String... strArr) {
        try {
            Field findField = findField(cls, strArr);
            if (findField != null) {
                try {
                    return (T) findField.get(obj);
                } catch (Exception unused) {
                }
            }
        } catch (Exception unused2) {
        }
        return null;
    }

    /**
     * Found classes are cached in a 64-entry LRU, and names that failed once are remembered
     * forever, so a class that becomes loadable later is still reported missing.
     */
    public static Class<?> loadClass(String str) {
        Class<?> cls;
        try {
            cls = classCache.get(str);
            if (cls == null) {
                if (!missingClassNames.contains(str)) {
                    cls = Class.forName(str);
                    classCache.put(str, cls);
                } else {
                    return null;
                }
            }
            return cls;
        } catch (ClassNotFoundException e) {
            missingClassNames.add(str);
            return null;
        } catch (Exception e2) {
            return null;
        }
    }

    /**
     * Returns the first loadable class among the names, or null when the array is null, empty or
     * none load.
     */
    public static Class<?> loadFirstClass(String[] strArr) {
        Class<?> cls;
        if (strArr != null && strArr.length != 0) {
            cls = null;
            for (int i = 0; i < strArr.length; i++) {
                try {
                    cls = classCache.get(strArr[i]);
                    if (cls == null && !missingClassNames.contains(strArr[i])) {
                        cls = Class.forName(strArr[i]);
                        classCache.put(strArr[i], cls);
                    }
                } catch (Exception e) {
                    // Unlike loadClass, any exception here marks the name as missing permanently.
                    missingClassNames.add(strArr[i]);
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

    public static <T> T getFieldValueFromClasses(String[] strArr, Object obj, String... strArr2) {
        Class<?> loadFirstClass = loadFirstClass(strArr);
        if (loadFirstClass != null) {
            return (T) getFieldValue(loadFirstClass, obj, strArr2);
        }
        return null;
    }

    /**
     * True as soon as obj is an instance of any named class; unknown names are skipped and
     * remembered as missing.
     */
    public static boolean isInstanceOfAny(Object obj, String... strArr) {
        if (strArr.length == 0) {
            return false;
        }
        boolean z2 = false;
        for (String str : strArr) {
            try {
                Class<?> cls = classCache.get(str);
                if (cls == null && !missingClassNames.contains(str)) {
                    cls = Class.forName(str);
                    classCache.put(str, cls);
                }
                if (cls != null) {
                    z2 = cls.isInstance(obj);
                }
            } catch (Exception unused) {
                missingClassNames.add(str);
            }
            if (z2) {
                break;
            }
        }
        return z2;
    }
}
