// Stand-in for Paper's API (org.bukkit): only the members this plug-in and the stand-in server call.
package org.bukkit.event;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/** The handlers of every event class; an event reaches the handlers of its own class only. */
public final class HandlerList {
    private static final Map<Class<?>, List<Handler>> HANDLERS = new HashMap<>();

    private record Handler(Listener listener, Method method, EventPriority priority, boolean ignoreCancelled) {
    }

    private HandlerList() {
    }

    /** Registers each public {@link EventHandler} method that takes one event. */
    public static void register(Listener listener) {
        // Unlike Paper, which also registers non-public handler methods and logs an invalid
        // handler signature as an error, this stub reads only public methods and skips a bad
        // signature silently.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation == null || method.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                continue;
            }
            List<Handler> handlers = HANDLERS.computeIfAbsent(method.getParameterTypes()[0], ignored -> new ArrayList<>());
            handlers.add(new Handler(listener, method, annotation.priority(), annotation.ignoreCancelled()));
            handlers.sort(Comparator.comparing(Handler::priority));
        }
    }

    public static void call(Event event) {
        for (Handler handler : List.copyOf(HANDLERS.getOrDefault(event.getClass(), List.of()))) {
            if (handler.ignoreCancelled() && event instanceof Cancellable cancellable && cancellable.isCancelled()) {
                continue;
            }
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (IllegalAccessException | InvocationTargetException e) {
                Logger.getLogger("").log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName()
                        + " to " + handler.listener().getClass().getName(), e);
            }
        }
    }

    public static void unregisterAll(Listener listener) {
        HANDLERS.values().forEach(handlers -> handlers.removeIf(handler -> handler.listener() == listener));
    }

    public static void unregisterAll() {
        HANDLERS.clear();
    }

    /** How many handlers this event class has. */
    public static int count(Class<? extends Event> eventClass) {
        return HANDLERS.getOrDefault(eventClass, List.of()).size();
    }
}
