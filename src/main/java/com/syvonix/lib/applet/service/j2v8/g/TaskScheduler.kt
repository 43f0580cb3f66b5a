/*
 * Runs timer tasks and keeps each one by its id so it can be cancelled later. The Timer and the
 * id-to-task map are created on first use through the two lazy factories. Each schedule call first
 * records the task in the map and then hands it to the shared Timer. cancelTask stops and forgets
 * one task, and cancelAll shuts down the whole Timer.
 */
package com.syvonix.lib.applet.service.j2v8.g

import android.util.SparseArray
import java.util.Timer

class TaskScheduler {

    private val timerLazy = lazy(TimerFactory)
    private val tasksLazy = lazy(TaskMapFactory)

    private val timer by timerLazy
    private val timerTasks by tasksLazy

    private object TimerFactory: () -> Timer {
        override operator fun invoke(): Timer = Timer()
    }

    private object TaskMapFactory: () -> SparseArray<ScheduledTask> {
        override operator fun invoke(): SparseArray<ScheduledTask> = SparseArray()
    }

    fun scheduleRepeating(timerTask: ScheduledTask) {
        timerTasks.put(timerTask.id, timerTask)
        try {
            timer.scheduleAtFixedRate(timerTask, timerTask.delay, timerTask.period)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    fun scheduleOnce(timerTask: ScheduledTask) {
        timerTasks.put(timerTask.id, timerTask)
        try {
            timer.schedule(timerTask, timerTask.delay)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    fun cancelTask(taskId: Int) {
        val task = timerTasks[taskId]
        // A missing id gives null here, so nothing is cancelled and the remove below does nothing.
        task?.cancel()
        timerTasks.remove(taskId)
    }

    fun cancelAll() {
        // Timer.cancel is final for this Timer, so later schedule calls throw
        // IllegalStateException, which the catch blocks only print.
        timer.cancel()
        timerTasks.clear()
    }

}
