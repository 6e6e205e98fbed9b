// Stand-in for Forge's event bus (the host is not rebuilt here). A listener gets only the events
// of its own type: for a Consumer, whose type is erased, an event that its cast refuses is not one
// for it.
package net.minecraftforge.eventbus.api;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class IEventBus {
    private final List<Consumer<Event>> listeners = new CopyOnWriteArrayList<>();

    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(Consumer<T> listener) {
        listeners.add(event -> deliver((Consumer<Event>) listener, event));
    }

    public void register(Object target) {
        for (Method method : target.getClass().getMethods()) {
            if (method.isAnnotationPresent(SubscribeEvent.class) && method.getParameterCount() == 1) {
                Class<?> type = method.getParameterTypes()[0];
                listeners.add(event -> {
                    if (type.isInstance(event)) {
                        invoke(method, target, event);
                    }
                });
            }
        }
    }

    public void post(Event event) {
        for (Consumer<Event> listener : listeners) {
            listener.accept(event);
        }
    }

    private static void deliver(Consumer<Event> listener, Event event) {
        try {
            listener.accept(event);
        } catch (ClassCastException e) {
            // Thrown by the listener's own cast, right below this frame: another event type.
            if (!IEventBus.class.getName().equals(e.getStackTrace()[0].getClassName())) {
                throw e;
            }
        }
    }

    private static void invoke(Method method, Object target, Event event) {
        try {
            method.invoke(target, event);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
