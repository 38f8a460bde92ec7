/*
 * Posted after a successful load to refresh the action mode.
 */
package app.net.request

class ObserverRunnable(val observer: StateObserver) : Runnable {
    override fun run() {
        ImporterFragment.updateActionMode(observer.fragment)
    }
}
