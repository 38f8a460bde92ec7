/*
 * Runnable that makes the observer's fragment reload when run.
 */
package app.account

class DelayedReloadRunnable(private val target: LoginStateObserver<*>) : Runnable {

    override fun run() {
        target.fragment.reload()
    }
}
