/*
 * Funnels submitted runnables through a shared queue and hands one drain task to a backing
 * executor. A small integer state decides whether a submission must also schedule that drain task.
 * The queue serves as the lock for both the state and the queue, and each submission reads the
 * state under that lock. A failed hand-off takes the queued entry back out, and a successful one
 * moves the state from 2 to 3 when nothing else has changed in between.
 */
package app.compat;

import app.tasks.RunnableTask;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

import work.SubmittedTask;

public final class SerialExecutor implements Executor {
   public final Executor executor;
   public final ArrayDeque queue = new ArrayDeque();
   public int state = 1;
   public long generation = 0L;

   public final RunnableTask drainTask = new RunnableTask(5, this);

   public SerialExecutor(Executor executor) {
      // getClass on the argument throws NullPointerException for a null executor.
      executor.getClass();
      this.executor = executor;
   }

   @Override
   public final void execute(Runnable runnable) {
      runnable.getClass();
      long submittedGeneration;
      SubmittedTask task;
      synchronized (this.queue) {
         int currentState = this.state;
         // In states 3 and 4 the raw runnable is only queued and no drain task is scheduled. Any
         // other state wraps the runnable, sets state 2 and falls through to schedule the drain
         // task.
         if (currentState != 4 && currentState != 3) {
            submittedGeneration = this.generation;
            task = new SubmittedTask(this, 1, runnable);
            this.queue.add(task);
            this.state = 2;
         } else {
            this.queue.add(runnable);
            return;
         }
      }

      try {
         this.executor.execute(this.drainTask);
      } catch (RuntimeException | Error e) {
         synchronized (this.queue) {
            int stateNow = this.state;
            // The queued wrapper is removed only while the state is still 1 or 2.
            boolean removed = (stateNow == 1 || stateNow == 2) && this.queue.removeLastOccurrence(task);

            // a rejected task that was already taken off the queue is dropped silently
            if (!(e instanceof RejectedExecutionException) || removed) {
               throw e;
            }

            return;
         }
      }

      // An unlocked check skips the lock entirely once the state has moved on from 2.
      if (this.state != 2) {
         return;
      }

      synchronized (this.queue) {
         // The state moves to 3 only if the generation still equals the value read at submission,
         // so a generation change between the two locked regions leaves the state alone.
         if (this.generation == submittedGeneration && this.state == 2) {
            this.state = 3;
         }

      }
   }
}
