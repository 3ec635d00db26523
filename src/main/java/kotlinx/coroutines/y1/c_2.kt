/*
 * Dispatches runnables to a scheduler built from the four constructor values, and falls back to k0
 * whenever that scheduler throws RejectedExecutionException.
 */
package kotlinx.coroutines.y1

import java.util.concurrent.RejectedExecutionException
import kotlin.z.g_2
import kotlinx.coroutines.k0
import kotlinx.coroutines.w0

internal open class c_2(
    private val r: Int,
    private val s: Int,
    private val t: Long,
    private val u: String
) : w0()
{
    /**
     * Takes the keep-alive value from l.e, so callers choose only the pool sizes and the name.
     */
    constructor(
        corePoolSize: Int = l.c, maxPoolSize: Int = l.d, schedulerName: String = "DefaultDispatcher"
    ) : this(corePoolSize, maxPoolSize, l.e, schedulerName)

    private fun D0() =
        a(r, s, t, u)

    /**
     * Created once when the instance is constructed; both dispatch methods submit to this same
     * object.
     */
    private var v = D0()

    override fun B0(context: g_2, block: Runnable) {
        try {
            v.l(block)
        } catch (e: RejectedExecutionException) {
            // The scheduler refused the task; hand it to k0 instead
            k0.B0(context, block)
        }
    }

    fun E0(
        block: Runnable,
        taskContext: j_2,
        tailDispatch: Boolean) {
        try {
            v.l(block, taskContext, tailDispatch)
        } catch (e: RejectedExecutionException) {
            // The scheduler refused the task; queue it on k0 instead
            k0.S0(v.g(block, taskContext))
        }
    }
}
