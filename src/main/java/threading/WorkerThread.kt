package threading

/**
 * A thread that runs [block] once it is started.
 */
class WorkerThread(block: () -> Unit) : Thread(Runnable(block))
