/*
 * Keeps a remote transfer binding in step with the current user UUID and sends bind and unbind
 * commands through HeartRateRequests one at a time. Public calls update state and queue commands
 * under the lock, then execute any returned head command outside it; the end of each command pulls
 * the next. A generation counter and a DelayedTask timer drop a binding not refreshed within
 * timeoutMillis. A one-time boot unbind is always the first command queued.
 */
package cn.calnovo.karaoke.box.singdancerap

import android.util.Log
import java.util.ArrayDeque

internal class MiniProgramFitnessBindingController internal constructor(
    // 用于发送绑定 / 解绑的网络指令。
    private val gateway: HeartRateRequests,
    /** 这个定时器负责撤销失效的传输资格。 */
    private val timeoutScheduler: DelayedTask,
    /**
     * 超时阈值（毫秒），默认 10 秒。
     */
    private val timeoutMillis: Long = 10_000L,
) {

    companion object {
        private const val LOG_TAG = "FitnessTransferBind"

        /** 全局单例。 */
        @Volatile
        private var instance: MiniProgramFitnessBindingController? = null

        /** 提供默认实例。 */
        @JvmStatic
        fun getInstance(): MiniProgramFitnessBindingController {
            // The volatile read skips the lock once an instance exists; the second check stops two
            // threads from each building one.
            instance?.let { return it }
            return synchronized(this) {
                instance?.let { return it }
                MiniProgramFitnessBindingController(
                    gateway = ApiFitnessGateway,
                    timeoutScheduler = MainHandlerScheduler(),
                ).also { instance = it }
            }
        }
    }

    /** 所有队列操作、超时校验都要持有该锁。 */
    private val lock = Any()

    /** 用于串行执行远端指令的队列。 */
    private val pending = ArrayDeque<Command>()// 双端出入队列

    /** 是否已经提交过一次性的开机解绑。 */
    private var bootRequested = false

    /** 标记命令队列是否正在执行。 */
    private var running = false
    private var boundUserUuid: String? = null// 当前绑定的用户 UUID
    private var lastCommandTime = 0L// 最近一次刷新绑定的时间
    private var generation = 0L// 每次状态变化递增，使过期的超时任务失效

    /**
     * 首次调用时提交开机解绑命令。
     */
    fun start() {
        // Returns a command only on the first call of start or bind.
        val command = synchronized(lock) { bootCommand() }
        if (command != null) execute(command)
    }

    /** 把最新的 UUID 同步给后端，并重新安排超时。 */
    fun bind(userUuid: String?) {
        val command = synchronized(lock) {
            var headCommand = bootCommand()
            // This reading serves as the current time; lastCommandTime stores it, and elapsed time
            // is the difference of two readings.
            val now = timeoutScheduler.getRemainingMillis()
            val boundUuid = boundUserUuid
            // A binding left unrefreshed for longer than timeoutMillis is dropped and unbound
            // before any new bind, so the backend sees unbind then bind.
            if (boundUuid != null && now - lastCommandTime > timeoutMillis) {
                // 已有绑定但已超时：先清除状态并提交解绑命令
                boundUserUuid = null
                lastCommandTime = 0
                generation += 1
                timeoutScheduler.cancel()
                val unbind = enqueue(Command.Unbind("timeout"))
                // enqueue returns a command only when idle, so at most one comes back per locked
                // block; the others wait in pending.
                if (headCommand == null) {
                    headCommand = unbind
                }
            }
            // Null, blank or the UUID already bound queues no bind; with a binding present, the
            // timer below is still refreshed.
            val incomingUuid = userUuid?.trim()?.takeIf { it.isNotEmpty() }
            if (boundUserUuid == null) {
                if (incomingUuid != null) {
                    boundUserUuid = incomingUuid
                    val bind = enqueue(Command.Bind(incomingUuid))
                    if (headCommand == null) {
                        headCommand = bind
                    }
                }
            } else if (incomingUuid != null && incomingUuid != boundUserUuid) {
                // 直接替换绑定目标。
                boundUserUuid = incomingUuid
                val bind = enqueue(Command.Bind(incomingUuid))
                if (headCommand == null) {
                    headCommand = bind
                }
            }
            // The check is set one millisecond past the threshold to match the strict greater-than
            // test.
            if (boundUserUuid != null) {
                lastCommandTime = now
                generation += 1
                scheduleTimeout(generation, timeoutMillis + 1L)
            }
            headCommand
        }
        if (command != null) execute(command)
    }

    fun unbind() {
        val command = synchronized(lock) {
            // With nothing bound, nothing is queued, not even the boot unbind; the generation bump
            // voids any timeout already running.
            if (boundUserUuid == null) return
            boundUserUuid = null
            lastCommandTime = 0
            generation += 1
            timeoutScheduler.cancel()
            enqueue(Command.Unbind("manual"))
        }
        if (command != null) execute(command)
    }

    /** 入队一次性的开机解绑命令。 */
    private fun bootCommand(): Command? {
        if (bootRequested) return null
        bootRequested = true
        return enqueue(Command.Unbind("boot"))
    }

    /**
     * 把命令推入队列，并在空闲时返回第一条可执行的命令。
     */
    private fun enqueue(command: Command): Command? {
        // Idle means pending is empty, so the command just added is returned for the caller to run
        // outside the lock. When busy, the command waits and null is returned.
        pending.addLast(command)
        if (running) return null
        running = true
        return pending.removeFirst()
    }

    /**
     * 串行发送绑定命令，回调执行完成后再从队列取下一条。
     */
    private fun execute(command: Command) {
        // A throw while building the request is logged and advances the queue, just like an async
        // error.
        val requests = try {
            when (command) {
                is Command.Bind ->
                    gateway.observeDevice(command.userUuid)

                is Command.Unbind ->
                    gateway.observeReady()
            }
        } catch (throwable: Throwable) {
            reportFailure(command, throwable)
            onCommandDone()
            return
        }
        // Set by onNext, only to tell a response from an empty stream in the log; onError and
        // onComplete each advance the queue.
        var completed = false
        requests.subscribe(
            {
                completed = true
            },
            { error ->
                reportFailure(command, error)
                onCommandDone()
            },
            {
                if (completed) {
                    Log.i(
                        LOG_TAG,
                        "event=command_success, action=${command.action}, reason=${command.reason}",
                    )
                } else {
                    Log.w(
                        LOG_TAG,
                        "event=command_empty, action=${command.action}, reason=${command.reason}",
                    )
                }
                onCommandDone()
            },
        )
    }

    /**
     * 每条远端命令结束后的收敛点，失败同样会驱动下一条命令继续执行，避免队列卡死。
     */
    private fun onCommandDone() {
        val command = synchronized(lock) {
            // Only an empty queue clears running, so the next enqueue starts execution itself.
            if (pending.isEmpty()) {
                running = false
                return@synchronized null
            }
            pending.removeFirst()
        }
        if (command != null) execute(command)
    }

    /** 将指定 generation 的定时任务交给调度器执行。 */
    private fun scheduleTimeout(expectedGeneration: Long, delayMillis: Long) {
        // Only one timer is pending at a time, with a delay of at least 1 ms.
        timeoutScheduler.cancel()
        timeoutScheduler.schedule(delayMillis.coerceAtLeast(1L)) {
            handleTimeout(expectedGeneration)
        }
    }

    private fun handleTimeout(expectedGeneration: Long) {
        val command = synchronized(lock) {
            // A timer from an older generation, or one left after the binding was cleared, does
            // nothing.
            if (expectedGeneration != generation || boundUserUuid == null) return
            val now = timeoutScheduler.getRemainingMillis()
            val elapsed = now - lastCommandTime
            // With the default 10_000 ms and a refresh 4_000 ms ago, the check is rescheduled
            // 6_001 ms later under the same generation; past the limit, an unbind is queued.
            if (elapsed > timeoutMillis) {
                boundUserUuid = null
                lastCommandTime = 0
                generation += 1
                enqueue(Command.Unbind("timeout"))
            } else {
                // 尚未超时，按剩余时间重新安排
                scheduleTimeout(expectedGeneration, timeoutMillis - elapsed + 1L)
                return
            }
        }
        if (command != null) {
            execute(command)
        }
    }

    /** 记录命令执行失败。 */
    private fun reportFailure(command: Command, error: Throwable) {
        Log.w(
            LOG_TAG,
            "event=command_failed, action=${command.action}, reason=${command.reason}, error=${error::class.java.simpleName}",
        )
    }

    /** 抽象定义了“绑定/解绑”两种与后端交互的指令。 */
    private sealed class Command(
        val action: String,
        val reason: String,
    ) {
        /**
         * Unbind reasons used in this class are boot, timeout and manual.
         */
        class Bind(val userUuid: String) : Command(action = "bind", reason = "connected")
        class Unbind(reason: String) : Command(action = "unbind", reason = reason)
    }
}
