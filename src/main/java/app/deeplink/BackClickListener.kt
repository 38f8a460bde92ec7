/*
 * Sends a tap on any view to the activity's back handling.
 */
package app.deeplink

import android.view.View
import androidx.appcompat.app.AppCompatActivity

class BackClickListener(private val activity: AppCompatActivity) : View.OnClickListener {

    override fun onClick(v: View) = activity.onBackPressed()

}
