/*
 * Runnable that makes the given WechatLoginFragment reload when run.
 */
package app.account

class ReloadRunnable(private val target: WechatLoginFragment): Runnable {

    override fun run() {
        target.reload()
    }
}
