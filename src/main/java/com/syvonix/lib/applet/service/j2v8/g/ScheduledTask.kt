package com.syvonix.lib.applet.service.j2v8.g

import java.util.TimerTask

/**
 * A timer task that TaskScheduler keeps by id; period is used only by scheduleRepeating.
 */
abstract class ScheduledTask(val id: Int, val delay: Long, val period: Long = 0) : TimerTask()
