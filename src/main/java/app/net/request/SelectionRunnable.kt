/*
 * Posted on each selection change to refresh the action mode.
 */
package app.net.request

class SelectionRunnable(val fragment: ImporterFragment) : Runnable {
    override fun run() {
        ImporterFragment.updateActionMode(fragment)
    }
}
