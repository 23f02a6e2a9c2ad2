// Stand-in for Paper's BukkitScheduler: main-thread tasks run in tick(), which the stand-in server calls
// 20 times a second (tests call it themselves); async tasks run on a pool. A disabled plug-in's tasks stop,
// and its scheduling calls throw.
package org.bukkit.scheduler;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
  private static final class Timer {
    final JavaPlugin plugin;
    final Runnable task;
    final long period;
    final boolean async;
    long due;
    Timer(JavaPlugin plugin, Runnable task, long due, long period, boolean async) { this.plugin = plugin; this.task = task; this.due = due; this.period = period; this.async = async; }
  }

  private final Queue<Runnable> mainThread = new ConcurrentLinkedQueue<>();
  private final List<Timer> timers = new CopyOnWriteArrayList<>();
  private final ExecutorService pool = Executors.newCachedThreadPool(task -> { Thread thread = new Thread(task, "async-task"); thread.setDaemon(true); return thread; });
  private volatile long tick;

  public void runTask(JavaPlugin plugin, Runnable task) { check(plugin); execute(() -> { if (plugin.isEnabled()) task.run(); }); }

  public void runTaskAsynchronously(JavaPlugin plugin, Runnable task) { check(plugin); pool.execute(() -> run(task)); }

  /**
   * Returns no BukkitTask here, unlike Bukkit, so a timer cannot be cancelled on its own; only
   * disabling the plug-in removes it.
   */
  public void runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) { check(plugin); timers.add(new Timer(plugin, task, tick + delay, period, false)); }

  public void runTaskTimerAsynchronously(JavaPlugin plugin, Runnable task, long delay, long period) { check(plugin); timers.add(new Timer(plugin, task, tick + delay, period, true)); }

  /** Runs the work on the main thread in the next tick. */
  public void execute(Runnable work) { mainThread.add(work); }

  /** One server tick: due timers, then the main-thread work queued before this tick. */
  public void tick() {
    tick++;
    for (Timer timer : timers) {
      if (!timer.plugin.isEnabled()) { timers.remove(timer); continue; }
      if (timer.due > tick) continue;
      timer.due += timer.period;
      if (timer.async) pool.execute(() -> run(timer.task));
      else run(timer.task);
    }
    for (int queued = mainThread.size(); queued > 0; queued--) run(mainThread.poll());
  }

  public void shutdown() { timers.clear(); pool.shutdownNow(); }

  private void check(JavaPlugin plugin) { if (!plugin.isEnabled()) throw new IllegalStateException("Plugin " + plugin.getName() + " tried to schedule a task while disabled"); }

  private static void run(Runnable task) {
    try { task.run(); } catch (RuntimeException error) { error.printStackTrace(); }
  }
}
