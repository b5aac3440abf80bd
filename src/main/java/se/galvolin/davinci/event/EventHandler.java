/*
 * Dispatches events to listeners by the exact event class, running each listener through an
 * Executor chosen when it is registered. Listeners come either from public methods annotated with
 * EventListener, scanned once per class and wrapped to invoke the method reflectively, or from
 * Listener objects passed in directly. Both paths end in the private registerListener, which adds
 * a RegisteredListener to the set for its event class and to the list kept under its owner object.
 * unRegisterListeners uses that owner list to remove exactly the entries the owner added, and
 * every public method holds the handler's lock while touching the maps.
 */
package se.galvolin.davinci.event;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class EventHandler {

    /**
     * Annotation scan results per class for this handler. The executor is resolved once, on the
     * first registration of that class here.
     */
    private Map<Class<?>, List<MethodListenerDefinition>> methodListeners = new HashMap<Class<?>, List<MethodListenerDefinition>>();
    /**
     * Listener sets in registration order, keyed by the exact event class, which callEvent reads.
     * Sets stay in the map after they become empty.
     */
    private Map<Class<?>, LinkedHashSet<RegisteredListener>> listeners = new HashMap<Class<?>, LinkedHashSet<RegisteredListener>>();
    /**
     * Maps each owner object to every RegisteredListener it added, and is used for removal. Keys
     * compare by the owner's equals and hashCode, and for a directly registered Listener the
     * listener itself is the key.
     */
    private Map<Object, List<RegisteredListener>> mappedListeners = new HashMap<Object, List<RegisteredListener>>();

    /**
     * Extra executors by numeric id, filled by registerListenerExecutor. In an annotation, id 0
     * means the default executor and is not looked up here.
     */
    private Map<Integer, Executor> executors = new HashMap<Integer, Executor>();
    private Executor defaultExecutor;

    public EventHandler(Executor executor) {
        defaultExecutor = executor;
    }

    @SuppressWarnings("unchecked")
    public synchronized void registerListeners(final Object object) {
        // An owner that is already present is skipped, so registering the same object twice adds
        // nothing. This also applies to a Listener registered earlier through the public
        // registerListener.
        if (!mappedListeners.containsKey(object)) {
            List<MethodListenerDefinition> definitionList = methodListeners.get(object.getClass());
            if (definitionList == null) {
                definitionList = new ArrayList<MethodListenerDefinition>();
                // getMethods returns only public methods, inherited ones included, so annotated
                // methods that are not public are never found.
                for (final Method method : object.getClass().getMethods()) {
                    EventListener annotation = method.getAnnotation(EventListener.class);
                    if (annotation != null) {
                        Class<?>[] inputParameters = method.getParameterTypes();
                        // Any parameter count other than one is rejected, zero included. The scan
                        // throws before methodListeners.put and before any registration, so a
                        // class that fails leaves the handler unchanged.
                        if (inputParameters.length != 1) {
                            throw new IllegalStateException("The EventListener method " + method.getName() + " cannot have more than one parameter");
                        }
                        Class<Event> eventClass = Event.class;
                        Class<?> givenEventClass = inputParameters[0];
                        if (!eventClass.isAssignableFrom(givenEventClass)) {
                            throw new IllegalStateException("The EventListener method " + method.getName() + "'s parameter must be a subtype of Event");
                        }
                        int executorId = annotation.executorId();
                        Executor listenerExecutor;
                        // Example: executorId 0 uses defaultExecutor, while executorId 3 needs an
                        // executor registered under 3 beforehand, or the check below throws.
                        if (executorId == 0) {
                            listenerExecutor = defaultExecutor;
                        }
                        else {
                            listenerExecutor = executors.get(executorId);
                        }
                        if (listenerExecutor == null) {
                            throw new IllegalStateException("The EventListener method " + method.getName() + "'s could not find a suitable listenerExecutor (id passed " + executorId + ")");
                        }
                        method.setAccessible(true);
                        definitionList.add(new MethodListenerDefinition((Class<Event>) givenEventClass, listenerExecutor, method));
                    }
                }
                methodListeners.put(object.getClass(), definitionList);
            }
            // Each wrapper is bound to this object, so one cached definition list serves every
            // instance of the class.
            for (final MethodListenerDefinition definition : definitionList) {
                registerListener(object, (Class<Event>) definition.eventClass, new Listener<Event>() {
                    @Override
                    public void onEvent(Event event) {
                        try {
                            // An exception thrown by the listener method arrives wrapped in
                            // InvocationTargetException. It is rethrown as the cause of an
                            // unchecked exception inside the executor's task.
                            definition.method.invoke(object, event);
                        }
                        catch (Exception ex) {
                            throw (RuntimeException) new RuntimeException().initCause(ex);
                        }
                    }
                }, definition.listenerExecutor);
            }
        }
    }

    private synchronized <T extends Event> void registerListener(Object object, Class<T> eventClass, final Listener<T> listener, Executor listenerExecutor) {
        // Each call creates a fresh instance that compares by identity. Registering the same
        // listener twice therefore adds two entries, and it then receives each event twice.
        RegisteredListener definition = new RegisteredListener(eventClass, listenerExecutor) {
            public void receiveEvent(Event event) {
                listener.onEvent((T) event);
            }
        };
        LinkedHashSet<RegisteredListener> registeredListenerSet = this.listeners.get(eventClass);
        if (registeredListenerSet == null) {
            registeredListenerSet = new LinkedHashSet<RegisteredListener>();
            this.listeners.put(eventClass, registeredListenerSet);
        }
        registeredListenerSet.add(definition);
        List<RegisteredListener> mappedListeners = this.mappedListeners.get(object);
        if (mappedListeners == null) {
            mappedListeners = new ArrayList<RegisteredListener>(1);
            this.mappedListeners.put(object, mappedListeners);
        }
        mappedListeners.add(definition);
    }

    public synchronized <T extends Event> void registerListener(Class<T> eventClass, final Listener<T> listener, Executor listenerExecutor) {
        // Uses the listener as its own owner key, so that unRegisterListener(listener) can find
        // it.
        registerListener(listener, eventClass, listener, listenerExecutor);
    }

    /**
     * Here 0 gets no special treatment and is looked up like any other id. An unknown id throws
     * before anything is registered.
     */
    public synchronized <T extends Event> void registerListener(Class<T> eventClass, final Listener<T> listener, int listenerExecutorId) throws IllegalArgumentException {
        Executor executor = executors.get(listenerExecutorId);
        if (executor == null) {
            throw new IllegalArgumentException("Could not find an executor with id " + listenerExecutorId);
        }
        registerListener(eventClass, listener, executor);
    }

    public synchronized <T extends Event> void registerListener(Class<T> eventClass, final Listener<T> listener) {
        registerListener(eventClass, listener, defaultExecutor);
    }

    /**
     * Replaces any executor already stored under this id. Only later registrations see the change,
     * because existing entries and cached class scans keep the executor they resolved.
     */
    public synchronized void registerListenerExecutor(int id, Executor executor) {
        executors.put(id, executor);
    }

    public synchronized void unRegisterListeners(Object object) {
        List<RegisteredListener> registeredListeners = mappedListeners.remove(object);
        if (registeredListeners != null) {
            for (RegisteredListener rl : registeredListeners) {
                // The same RegisteredListener object was put into both maps, so removal by
                // identity finds it.
                listeners.get(rl.eventClass).remove(rl);
            }
        }
    }

    public synchronized void unRegisterListener(Listener<?> listener) {
        unRegisterListeners(listener);
    }

    public synchronized void callEvent(final Event event) {
        // The lookup uses the exact runtime class, so a listener registered for a supertype does
        // not receive events of a subclass.
        LinkedHashSet<RegisteredListener> listenerPairSet = listeners.get(event.getClass());
        if (listenerPairSet != null) {
            for (final RegisteredListener listenerPair : listenerPairSet) {
                // This only hands a task to the executor, so whether the listener runs on this
                // thread depends on that executor. The set is walked while the handler lock is
                // held.
                listenerPair.listenerExecutor.execute(new Runnable() {
                    public void run() {
                        listenerPair.receiveEvent(event);
                    }
                });
            }
        }
    }

    /**
     * The unchecked cast in receiveEvent holds because callEvent only delivers events whose class
     * equals eventClass.
     */
    private static abstract class RegisteredListener {

        Class<? extends Event> eventClass;
        Executor listenerExecutor;

        public RegisteredListener(Class<? extends Event> eventClass, Executor listenerExecutor) {
            this.eventClass = eventClass;
            this.listenerExecutor = listenerExecutor;
        }

        public abstract void receiveEvent(Event event);
    }

    /**
     * Holds the result of scanning one annotated method. It is cached per class and shared by all
     * instances of that class.
     */
    private static class MethodListenerDefinition {

        Class<? extends Event> eventClass;
        Executor listenerExecutor;
        Method method;

        public MethodListenerDefinition(Class<? extends Event> eventClass, Executor listenerExecutor, Method method) {
            this.eventClass = eventClass;
            this.listenerExecutor = listenerExecutor;
            this.method = method;
        }

    }

}
