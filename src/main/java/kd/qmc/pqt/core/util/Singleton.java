/*
 * Keeps one instance per class in a shared concurrent map, created lazily on first request through
 * the class's no-argument constructor. setInstance lets same-package or subclass code put or
 * replace an entry directly.
 */
package kd.qmc.pqt.core.util;

import java.lang.reflect.Constructor;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class Singleton {

    /**
     * Created only on the first construction failure.
     */
    private Log log = null;
    private static final Singleton _instance = new Singleton();
    private ConcurrentHashMap<Class, Object> mapHolder;

    private Singleton() {
        mapHolder = new ConcurrentHashMap(128);
    }

    public static <T> T getInstance(Class<T> classof) {
        // Two threads may both construct here, but putIfAbsent keeps the first one stored and both
        // return it. On a failure, including a private constructor (setAccessible is not called),
        // the error is logged and null is returned. Nothing is cached, so the next call tries
        // again.
        if (!_instance.mapHolder.containsKey(classof)) {
            try {
                Class<?>[] empty = new Class[0];
                Constructor<T> constructor = classof.getDeclaredConstructor(empty);
                T obj = constructor.newInstance();
                if (obj != null) {
                    _instance.mapHolder.putIfAbsent(classof, obj);
                }
            } catch (Exception e) {
                if (_instance.log == null) {
                    _instance.log = LogFactory.getLog(Singleton.class);
                }
                _instance.log.error(e.getMessage());
                return null;
            }
        }
        return (T) _instance.mapHolder.get(classof);
    }

    protected static <T> void setInstance(Class<T> classof, T instance) {
        _instance.mapHolder.put(classof, instance);
    }

}
