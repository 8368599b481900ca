// Stand-in for the Paper API: registers listeners and calls their @EventHandler methods.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {

    private record Handler(EventHandler annotation, Listener listener, Method method, JavaPlugin plugin) {
    }

    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final BiConsumer<String, Throwable> errorLog;

    public PluginManager(BiConsumer<String, Throwable> errorLog) {
        this.errorLog = errorLog;
    }

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        // Only public methods, inherited ones included, are scanned, so an @EventHandler method
        // that is not public is never registered here, whereas Bukkit also finds the non-public
        // ones declared in the listener's own class.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation != null && method.getParameterCount() == 1) {
                handlers.add(new Handler(annotation, listener, method, plugin));
            }
        }
        handlers.sort(Comparator.comparing(handler -> handler.annotation().priority()));
    }

    /** Calls every handler whose parameter takes this event, lowest priority first. */
    public void callEvent(Object event) {
        for (Handler handler : handlers) {
            if (!handler.method().getParameterTypes()[0].isInstance(event)) {
                continue;
            }
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException | IllegalAccessException exception) {
                errorLog.accept("Could not pass event " + event.getClass().getSimpleName() + " to "
                        + handler.plugin().getName(), exception.getCause() != null ? exception.getCause() : exception);
            }
        }
    }
}
