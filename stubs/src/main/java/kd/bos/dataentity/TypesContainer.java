// Stand-in for the host platform's kd.bos.dataentity.TypesContainer: cached class loading and instantiation by name.
package kd.bos.dataentity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TypesContainer {

    private static final Map<String, Class<?>> CLASSES = new ConcurrentHashMap<>();
    private static final Map<String, Object> SINGLETONS = new ConcurrentHashMap<>();

    private TypesContainer() {
    }

    @SuppressWarnings("unchecked")
    public static <T> Class<T> getOrRegister(String className) {
        return (Class<T>) CLASSES.computeIfAbsent(className, TypesContainer::load);
    }

    @SuppressWarnings("unchecked")
    public static <T> T getOrRegisterSingletonInstance(String className) {
        return (T) SINGLETONS.computeIfAbsent(className, name -> newInstance(getOrRegister(name)));
    }

    /** A new instance through the no-arg constructor, or null when the class cannot be made. */
    @SuppressWarnings("unchecked")
    public static <T> T createInstance(String className) {
        try {
            return (T) newInstance(getOrRegister(className));
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static Class<?> load(String className) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try {
            return Class.forName(className, true, loader != null ? loader : TypesContainer.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            try {
                return Class.forName(className);
            } catch (ClassNotFoundException e2) {
                throw new IllegalArgumentException("Class not found: " + className, e2);
            }
        }
    }

    private static Object newInstance(Class<?> type) {
        try {
            var constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot instantiate " + type.getName(), e);
        }
    }
}
