package com.gardatix.apicalls;

import java.util.Comparator;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Thread pool whose queue orders tasks by priority, highest first. The queue is unbounded, so
 * offers never fail and the pool never grows past one worker despite the maximum. Queued tasks
 * therefore run one at a time.
 */
public class MyPriorityExecutor extends ThreadPoolExecutor {


    public MyPriorityExecutor() {
        super(
                0, // core threads
                Integer.MAX_VALUE, // max number of threads
                60, TimeUnit.SECONDS, // thread timeout
                new PriorityBlockingQueue<Runnable>(11, // initial capacity
                        new PriorityTaskComparator()) // comparator
        );
    }

    public MyPriorityExecutor(ThreadFactory threadFactory) {
        super(
                0, // core threads
                Integer.MAX_VALUE, // max number of threads
                60, TimeUnit.SECONDS, // thread timeout
                new PriorityBlockingQueue<Runnable>(11, // initial capacity
                        new PriorityTaskComparator()), // comparator
                threadFactory // thread factory
        );
    }

    public MyPriorityExecutor(RejectedExecutionHandler exceptionHandler) {
        super(
                0, // core threads
                Integer.MAX_VALUE, // max number of threads
                60, TimeUnit.SECONDS, // thread timeout
                new PriorityBlockingQueue<Runnable>(11, // initial capacity
                        new PriorityTaskComparator()), // comparator
                exceptionHandler // rejected execution handler
        );
    }
    
    public MyPriorityExecutor(ThreadFactory threadFactory, RejectedExecutionHandler exceptionHandler) {
        super(
                0, // core threads
                Integer.MAX_VALUE, // max number of threads
                60, TimeUnit.SECONDS, // thread timeout
                new PriorityBlockingQueue<Runnable>(11, // initial capacity
                        new PriorityTaskComparator()), // comparator
                threadFactory, // thread factory
                exceptionHandler // rejected execution handler
        );
    }

    
    
    
    
    /**
     * submit() wraps through newTaskFor; a task passed straight to execute() (as AsyncTask does)
     * is wrapped here, so the queue holds PriorityTasks only.
     */
    @Override
    public void execute(Runnable command) {
        super.execute(command instanceof PriorityTask ? command : newTaskFor(command, null));
    }

    @Override
    protected <T> RunnableFuture<T> newTaskFor(java.util.concurrent.Callable<T> callable) {
        // Priority is read once here; changing it on the callable later has no effect on queue
        // order.
        if(callable instanceof Important) { // If callable is of Important interface, take priority set in it
            return new PriorityTask<T>(((Important) callable).getPriority(), callable);
        }
        // else callable is given the default priority (0)
        return new PriorityTask<T>(0, callable);
    }

    @Override
    protected <T> RunnableFuture<T> newTaskFor(Runnable runnable, T value) {
        if(runnable instanceof Important) { // If runnable is of Important interface, take priority set in it
            return new PriorityTask<T>(((Important) runnable).getPriority(), runnable, value);
        }
        // else runnable is given the default priority (0)
        return new PriorityTask<T>(0, runnable, value);
    }

    /**
     * 
     * Important interface to implement on runnables or callables used with this executor.
     * This interface has one method {@link #getPriority} that should give the priority to this
     * available runnable or callable.
     * 
     * The higher the getPriority return value is, the faster this runnable will run.
     * 
     *
     */
    public interface Important {
        /**
         * Returns priority value for this object
         *
         * @return Priority value
         */
        public int getPriority();
    }

    /**
     * Simple wrapping {@link FutureTask} that also implements {@link Comparable} interface to make use of
     * PriorityExecutor class.
     * 
     * The priority is fixed at construction and cannot be modified afterwards.
     * 
     *
     * @param <T>
     */
    static final class PriorityTask<T> extends FutureTask<T> implements Comparable<PriorityTask<T>> {
        // Priority field
        private final int priority;

        // Constructors
        public PriorityTask(int priority, Callable<T> tCallable) {
            // Priority is final, so a task's place in the queue never changes after it is queued.
            super(tCallable);
            this.priority = priority;
        }

        public PriorityTask(int priority, Runnable runnable, T result) {
            super(runnable, result);
            this.priority = priority;
        }

        // Higher priority sorts first
        @Override
        public int compareTo(PriorityTask<T> o) {
            // Example: this has priority 5 and o has 2, so diff = 2 - 5 = -3 and the result is -1,
            // putting this first. Equal priorities give 0, and PriorityBlockingQueue keeps no FIFO
            // order among ties.
            long diff = o.priority - this.priority;
            return 0 == diff ? 0
                    : ((0l > diff) ? -1: 1);
        }

        
    }

    /**
     * {@link Comparator} for {@link PriorityTask} : basically a class allowing to know which object between two objects of type {@link PriorityTask} has the more priority in the priority queue.
     *
     */
    private static class PriorityTaskComparator implements Comparator<Runnable> {
        /**
         * Every queued Runnable must be a PriorityTask for these casts to hold.
         */
        @Override
        public int compare(Runnable lhs, Runnable rhs) {
            // With this simple downcasting, we can compare the PriorityTask objects' priority getPriority values
            return ((PriorityTask) lhs).compareTo((PriorityTask) rhs);
        }
    }

}
