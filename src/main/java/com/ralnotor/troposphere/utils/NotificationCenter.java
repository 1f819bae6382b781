package com.ralnotor.troposphere.utils;

import com.ralnotor.troposphere.utils.annotations.NotificationMethod;
import com.ralnotor.troposphere.utils.logging.TropoLogger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jsonmap.JSONObject;

/**
 * The Class NotificationCenter.
 */
public class NotificationCenter {

    /** The observers. */
    private static final HashMap<String, ArrayList<Observer>> observers = new HashMap<>();

    /** The Constant SUPPORTED_PARAM_TYPES. */
    public static final Class<?>[] SUPPORTED_PARAM_TYPES = new Class<?>[]{AppMessage.class};

    /** The Constant EMPTY_PARAM. */
    public static final Class<?>[] EMPTY_PARAM = new Class<?>[0];

    /**
     * The Class AppMessage.
     */
    public static final class AppMessage {

        /** The name. */
        public String name;

        /** The extra. */
        public JSONObject extra;

        /**
         * Instantiates a new app message.
         * 
         * @param name
         *            the name
         * @param params
         *            the params
         */
        public AppMessage(String name, JSONObject params) {
            this.name = name;
            // A null params stays null. Otherwise extra is a JSONObject built from params, not the
            // caller's instance.
            this.extra = params == null ? null : new JSONObject(params);
        }
    }

    /**
     * The Class Observer.
     */
    private static final class Observer {

        /** The receiver. */
        Object receiver;

        /** The method. */
        Method method;

        /**
         * Instantiates a new observer.
         * 
         * @param receiver
         *            the receiver
         * @param method
         *            the method
         */
        Observer(Object receiver, Method method) {
            this.receiver = receiver;
            this.method = method;
        }
    }

    /**
     * Instantiates a new notification center.
     */
    private NotificationCenter() {
    }

    /**
     * Adds the observer.
     * 
     * @param receiver
     *            the receiver
     * @param name
     *            the name
     * @param methodName
     *            the method name
     * @param params
     *            the params
     * @throws NoSuchMethodException
     *             the no such method exception
     */
    public static void addObserver(Object receiver,
                                   String name,
                                   String methodName,
                                   Class<?>[] params) throws NoSuchMethodException {
        // Only public methods, including inherited ones, whose parameter types match exactly are
        // found.
        Method meth = receiver.getClass().getMethod(methodName, params);
        addObserver(receiver, meth, name);
    }

    /**
     * Adds the observer.
     * 
     * @param receiver
     *            the receiver
     * @param name
     *            the name
     * @param methodName
     *            the method name
     * @throws NoSuchMethodException
     *             the no such method exception
     */
    public static void addObserver(Object receiver, String name, String methodName)
            throws NoSuchMethodException {
        Method[] methods = receiver.getClass().getMethods();
        for (Method meth : methods) {
            // The first public method with this name is taken whatever its parameters. getMethods
            // includes inherited methods and returns them in no fixed order.
            if (meth.getName().equals(methodName)) {
                addObserver(receiver, meth, name);
                return;
            }
        }
        throw new NoSuchMethodException("Unable to find method: "
                + receiver.getClass().getSimpleName() + "." + methodName + "()");
    }

    /**
     * Adds the observer.
     * 
     * @param receiver
     *            the receiver
     * @param meth
     *            the meth
     * @param name
     *            the name
     */
    public static synchronized void addObserver(Object receiver, Method meth, String name) {

        ArrayList<Observer> obs = observers.get(name);
        if (obs == null) {
            obs = new ArrayList<>();
            observers.put(name, obs);
        } else {
            // Duplicates are matched by receiver identity and method name only. Registering the
            // same pair twice, for example through bind and addObserver, delivers once. An
            // overload with the same name is also treated as a duplicate and ignored.
            for (Observer ob : obs) {
                if (ob.receiver == receiver) {
                    if (meth.getName().equals(ob.method.getName())) {
                        return;
                    }
                }
            }
        }
        // Observers for a name are called in registration order.
        obs.add(new Observer(receiver, meth));
    }

    /**
     * Post notification.
     * 
     * @param name
     *            the name
     */
    public static void postNotification(String name) {
        // The cast selects the JSONObject overload rather than the varargs one.
        postNotification(name, (JSONObject) null);
    }

    /**
     * Post notification.
     * 
     * @param name
     *            the name
     * @param params
     *            the params
     */
    public static void postNotification(String name, Object... params) {
        postNotification(name, new JSONObject(params));
    }

    /**
     * Post notification.
     * 
     * @param name
     *            the name
     * @param params
     *            the params
     */
    public static void postNotification(String name, ConcurrentHashMap<String, Object> params) {
        postNotification(name, new JSONObject(params));
    }

    /**
     * Post notification.
     * 
     * @param name
     *            the name
     * @param params
     *            the params
     */
    public static synchronized void postNotification(String name, JSONObject params) {

        ArrayList<Observer> obs = observers.get(name);
        // A name nobody registered for is ignored, with nothing logged.
        if (obs == null) {
            return;
        }

        TropoLogger.d(name, "params: %s", params == null ? "" : params.toString());
        // Observers are called on a copy of the list. An observer may add or remove observers from
        // inside its callback, and the monitor is re-entrant for the same thread, so this keeps
        // that from disturbing the loop. Such changes take effect from the next post.
        ArrayList<Observer> clone =  (ArrayList<Observer>) obs.clone();

        for (Observer ent : clone) {
            try {
                // A method with any parameter is passed a new AppMessage, one per observer. A
                // method with no parameters is invoked with no arguments.
                if (ent.method.getGenericParameterTypes().length > 0) {
                    ent.method.invoke(ent.receiver, new AppMessage(name, params));
                } else {
                    ent.method.invoke(ent.receiver);
                }
            } catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {
                // A failing observer is logged, including any exception thrown inside the method
                // itself, and the remaining observers are still called.
                TropoLogger.e("NotificationCenter", e, "Bad notification");
            }
        }
    }

    /**
     * Removes the observer.
     * 
     * @param receiver
     *            the receiver
     */
    public static void removeObserver(Object receiver) {
        removeObserver(receiver, null);
    }

    /**
     * Removes the observer.
     * 
     * @param receiver
     *            the receiver
     * @param name
     *            the name
     */
    public static synchronized void removeObserver(Object receiver, String name) {
        if (name == null) {
            // A null name removes the receiver from every name. Lists left empty stay in the map.
            Set<String> keys = observers.keySet();
            for (String key : keys) {
                observers.get(key).removeIf(ob -> ob.receiver == receiver);
            }
        } else {
            ArrayList<Observer> obs = observers.get(name);
            if (obs == null) {
                return;
            }
            obs.removeIf(ob -> ob.receiver == receiver);
        }
    }

    /**
     * Bind.
     * 
     * @param ctrl
     *            the ctrl
     */
    public static void bind(Object ctrl) {
        // Only methods declared on the receiver's own class are scanned, so annotated methods in
        // superclasses are not bound. Each name from both messages and value registers the method.
        Method[] methods = ctrl.getClass().getDeclaredMethods();

        for (Method m : methods) {
            if (m.isAnnotationPresent(NotificationMethod.class)) {
                NotificationMethod nm = m.getAnnotation(NotificationMethod.class);

                for (String s : nm.messages()) {
                    addObserver(ctrl, m, s);
                }

                for (String s : nm.value()) {
                    addObserver(ctrl, m, s);
                }
            }
        }
    }

    /**
     * Unbind.
     * 
     * @param ctrl
     *            the ctrl
     */
    public static void unbind(Object ctrl) {
        // This removes every registration of ctrl under each listed name, including ones added for
        // other methods through addObserver.
        Method[] methods = ctrl.getClass().getDeclaredMethods();

        for (Method m : methods) {
            if (m.isAnnotationPresent(NotificationMethod.class)) {
                NotificationMethod nm = m.getAnnotation(NotificationMethod.class);

                for (String s : nm.messages()) {
                    removeObserver(ctrl, s);
                }

                for (String s : nm.value()) {
                    removeObserver(ctrl, s);
                }
            }
        }
    }

    /**
     * Clear all previously added observers.
     * */
    public static void clear() {
        observers.clear();
    }

}
