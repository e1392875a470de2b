/*
 * Stand-in for NeoForge's event bus. A listener added as a lambda carries no readable event type
 * once erased, so its type is learned on first delivery: a lambda handed an event of another type
 * fails its own cast before any listener code runs, which is told apart from a cast failing inside
 * the listener by where the exception was raised. Annotated static methods are typed by their
 * parameter. Subtypes, such as ServerTickEvent.Post, reach only listeners of their own type.
 */
package net.neoforged.bus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;

public class EventBus implements IEventBus {

    private final class Listener {
        final Consumer<Event> call;
        final Class<?> type; // null until learned
        final Set<Class<?>> refused = ConcurrentHashMap.newKeySet();
        final Set<Class<?>> accepted = ConcurrentHashMap.newKeySet();

        Listener(Consumer<Event> call, Class<?> type) { this.call = call; this.type = type; }
    }

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(Consumer<T> listener) {
        listeners.add(new Listener((Consumer<Event>) listener, null));
    }

    @Override
    public void register(Object target) {
        Class<?> cls = target instanceof Class<?> c ? c : target.getClass();
        for (Method m : cls.getDeclaredMethods()) {
            if (!m.isAnnotationPresent(SubscribeEvent.class) || m.getParameterCount() != 1) continue;
            if (!Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
            if (!Modifier.isStatic(m.getModifiers())) continue;
            m.setAccessible(true);
            listeners.add(new Listener(e -> {
                try {
                    m.invoke(null, e);
                } catch (InvocationTargetException ex) {
                    if (ex.getCause() instanceof RuntimeException re) throw re;
                    throw new RuntimeException(ex.getCause());
                } catch (IllegalAccessException ex) {
                    throw new RuntimeException(ex);
                }
            }, m.getParameterTypes()[0]));
        }
    }

    @Override
    public <T extends Event> T post(T event) {
        Class<?> type = event.getClass();
        for (Listener l : listeners) {
            if (l.type != null) {
                if (l.type.isInstance(event)) l.call.accept(event);
                continue;
            }
            if (l.refused.contains(type)) continue;
            if (l.accepted.contains(type)) { l.call.accept(event); continue; }
            try {
                l.call.accept(event);
                l.accepted.add(type);
            } catch (ClassCastException e) {
                StackTraceElement[] st = e.getStackTrace();
                if (st.length > 0 && st[0].getClassName().equals(EventBus.class.getName())) {
                    l.refused.add(type);
                } else {
                    l.accepted.add(type);
                    throw e;
                }
            }
        }
        return event;
    }
}
