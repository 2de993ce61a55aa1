// Stand-in for the Paper server: the host's part that this plug-in needs, and no more.
package com.example.standin;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/** Runs tasks on the server's ticks, in the order they were scheduled. */
final class StandInScheduler implements BukkitScheduler {
    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;

    private static final class Task implements BukkitTask {
        private final Runnable runnable;
        private final long period;
        private long nextTick;
        private boolean cancelled;

        private Task(Runnable runnable, long nextTick, long period) {
            this.runnable = runnable;
            this.nextTick = nextTick;
            this.period = period;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // The plug-in argument is ignored here; Bukkit rejects a disabled plug-in, and it cancels
        // a plug-in's tasks when that plug-in is disabled, which nothing here does.
        return add(new Task(task, currentTick + Math.max(1L, delay), Math.max(1L, period)));
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return add(new Task(task, currentTick + Math.max(1L, delay), 0L));
    }

    private Task add(Task task) {
        tasks.add(task);
        return task;
    }

    void tick() {
        currentTick++;
        for (Task task : List.copyOf(tasks)) {
            if (task.cancelled || task.nextTick > currentTick) {
                continue;
            }
            task.runnable.run();
            if (task.period > 0) {
                task.nextTick = currentTick + task.period;
            } else {
                task.cancelled = true;
            }
        }
        tasks.removeIf(task -> task.cancelled);
    }
}
