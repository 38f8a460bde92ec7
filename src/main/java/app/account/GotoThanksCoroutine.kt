/*
 * Invoking it shows the fragment's Pro Plus dialog with the onboarding gift days.
 */
package app.account

class GotoThanksCoroutine(private val fragment: MembershipFragment) {
    fun invoke() {
        fragment.showProPlusDialog(false)
    }
}
