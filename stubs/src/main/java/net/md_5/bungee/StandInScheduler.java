/*
 * Stand-in for the BungeeCord proxy's task scheduler: real timing on one daemon thread, so the
 * plugin's timers run as they would on the proxy.
 */
package net.md_5.bungee;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.scheduler.ScheduledTask;
import net.md_5.bungee.api.scheduler.TaskScheduler;

public class StandInScheduler implements TaskScheduler
{
    /**
     * All tasks share one thread, so they run one at a time, whereas BungeeCord runs each task on
     * its own pooled thread.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor( task ->
    {
        Thread thread = new Thread( task, "Scheduler" );
        thread.setDaemon( true );
        return thread;
    } );

    @Override
    public ScheduledTask runAsync(Plugin owner, Runnable task)
    {
        return schedule( owner, task, 0, TimeUnit.MILLISECONDS );
    }

    @Override
    public ScheduledTask schedule(Plugin owner, Runnable task, long delay, TimeUnit unit)
    {
        return new Task( executor.schedule( logged( task ), delay, unit ) );
    }

    @Override
    public ScheduledTask schedule(Plugin owner, Runnable task, long delay, long period, TimeUnit unit)
    {
        return new Task( executor.scheduleAtFixedRate( logged( task ), delay, period, unit ) );
    }

    @Override
    public void cancel(ScheduledTask task)
    {
        ( (Task) task ).future.cancel( false );
    }

    /**
     * A task that throws is logged and, if repeating, keeps running, as on the proxy.
     */
    private static Runnable logged(Runnable task)
    {
        return () ->
        {
            try
            {
                task.run();
            } catch ( Throwable t )
            {
                BungeeCord.getInstance().getLogger().log( Level.WARNING, "Task threw", t );
            }
        };
    }

    /**
     * Cancelling by id or by plugin throws here, where BungeeCord supports both.
     */
    @Override public void cancel(int id) { throw new UnsupportedOperationException(); }
    @Override public int cancel(Plugin owner) { throw new UnsupportedOperationException(); }
    @Override public Unsafe unsafe() { throw new UnsupportedOperationException(); }

    private class Task implements ScheduledTask
    {
        private final Future<?> future;

        Task(Future<?> future)
        {
            this.future = future;
        }

        @Override public void cancel() { StandInScheduler.this.cancel( this ); }

        @Override public int getId() { throw new UnsupportedOperationException(); }
        @Override public Plugin getOwner() { throw new UnsupportedOperationException(); }
        @Override public Runnable getTask() { throw new UnsupportedOperationException(); }
    }
}
