// Stand-in for Paper's PluginManager: registers listeners and calls their @EventHandler methods.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
  private record Handler(Listener listener, Method method, JavaPlugin plugin) {}

  private final List<Handler> handlers = new CopyOnWriteArrayList<>();

  public void registerEvents(Listener listener, JavaPlugin plugin) {
    for (Method method : listener.getClass().getMethods())
      if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) handlers.add(new Handler(listener, method, plugin));
  }

  /** Calls every handler of an enabled plug-in that takes this event; a handler's failure is printed, as Paper logs it. */
  public void callEvent(Object event) {
    // Handlers run in registration order here, with priority and ignoreCancelled ignored, unlike
    // Bukkit, which orders them by priority.
    for (Handler handler : handlers) {
      if (!handler.plugin().isEnabled() || !handler.method().getParameterTypes()[0].isInstance(event)) continue;
      try { handler.method().invoke(handler.listener(), event); }
      catch (InvocationTargetException error) { error.getCause().printStackTrace(); }
      catch (IllegalAccessException error) { throw new IllegalStateException(error); }
    }
  }
}
