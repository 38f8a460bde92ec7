/*
 * Shows a bottom sheet whose text view displays a string taken from its arguments. onCreate reads
 * the string, onCreateView inflates the layout, and onActivityCreated sets the text once the view
 * exists.
 */
package app.share.dialog

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import org.jetbrains.anko.AnkoLogger

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.config.ViewIds
import com.eldabex.R

class TooltipsDialog : BottomSheetDialogFragment(), AnkoLogger {
    override val loggerTag: String
        get() = AnkoLogger.getTag(TooltipsDialog::class.java)

    private var tooltipText: String? = null

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        requireView().findViewById<TextView>(ViewIds.text).apply {
            text = tooltipText
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.run {
            // The text is read from the "actions" key; if it is absent, the field stays null and
            // the text view is given null.
            this@TooltipsDialog.tooltipText = getString("actions")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_tooltips_dialog, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
