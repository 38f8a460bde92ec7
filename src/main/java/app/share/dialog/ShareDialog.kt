/*
 * Shows a bottom sheet of share actions passed in through its arguments and launches the intent of
 * the action the user picks. newInstance stores the actions array in the arguments, and onCreate
 * reads it back. onCreateView inflates the sheet layout, and onActivityCreated fills the action
 * container once the view exists. Type 1 actions form a horizontal row of icon cards, while types
 * 2 and 3 each form a vertical list of single-line cards, and a divider comes before each group
 * that has actions. Tapping any card or the close icon dismisses the sheet.
 */
package app.share.dialog

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.sdk27.coroutines.onClick

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import app.config.ViewIds
import app.card.single.SingleIconCard
import app.card.single.SingleIconItem
import app.card.single.SingleLineCard
import app.card.single.SingleLineItem
import app.ui.theme.ThemeHelper
import com.eldabex.R

class ShareDialog : BottomSheetDialogFragment(), AnkoLogger {
    override val loggerTag: String
        get() = AnkoLogger.getTag(ShareDialog::class.java)

    /**
     * Empty until onCreate reads the arguments; with no arguments or no array, no action groups
     * are built.
     */
    private var shareActions = listOf<ShareAction>()

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Icon actions come first, in one horizontal row; when there are none, neither a divider
        // nor a row is added.
        with(shareActions.filter { it.type == 1 }) {
            if (isNotEmpty()) {
                // Passing a root attaches the divider straight to the action container, so it sits
                // above the row added next.
                layoutInflater.inflate(
                    R.layout.card_divider,
                    requireView().findViewById<LinearLayout>(
                        ViewIds.action_container
                    )
                )
                val container = LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL
                }
                requireView().findViewById<LinearLayout>(ViewIds.action_container)
                    .addView(
                        container,
                        ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                            // The row gets grid2 spacing above and below and marginGrid spacing on
                            // both sides, both read from the theme in pixels.
                            val verticalMargin = ThemeHelper.instance.getThemeDimensionPx(
                                requireContext(),
                                R.attr.grid2
                            )
                            topMargin = verticalMargin
                            bottomMargin = verticalMargin
                            val horizontalMargin = ThemeHelper.instance.getThemeDimensionPx(
                                requireContext(),
                                R.attr.marginGrid
                            )
                            marginStart = horizontalMargin
                            marginEnd = horizontalMargin
                        }
                    )
                // Each card is built with the action container as its parent but ends up in the
                // row, with a grid2 end margin after it.
                forEachIndexed { index, item: ShareAction ->
                    val card = SingleIconCard(
                        requireView().findViewById<LinearLayout>(ViewIds.action_container),
                        null
                    )
                    card.bind(
                        card.containerView,
                        SingleIconItem(
                            caption = item.title,
                            iconResourceId = item.icon
                        ),
                        index
                    )

                    // The click launches the intent of this card's own action.
                    card.containerView.onClick(handler = {
                        startShareIntent(
                            this@ShareDialog,
                            item.intent
                        )
                    })

                    container.addView(
                        card.containerView,
                        ViewGroup.MarginLayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        ).apply {
                            marginEnd =
                                ThemeHelper.instance.getThemeDimensionPx(
                                    requireContext(),
                                    R.attr.grid2
                                )
                        }
                    )
                }
            }
        }

        // Type 2 actions, then type 3 actions, each get their own divider and vertical list below
        // the row; other type values are never shown.
        showActions(shareActions.filter { it.type == 2 })
        showActions(shareActions.filter { it.type == 3 })

        // The close icon only dismisses the sheet and launches nothing.
        requireView().findViewById<ImageView>(ViewIds.close).apply {
            this.onClick(handler = {
                this@ShareDialog.dismiss()
            })
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Every array element is cast to ShareAction, so any other Parcelable stored there throws
        // ClassCastException.
        arguments?.run {
            this@ShareDialog.shareActions =
                getParcelableArray("actions")?.map { it as ShareAction } ?: listOf()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_share_dialog, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Adds a divider and a vertical list of single-line cards for the given actions, with
     * marginGrid spacing on both sides; an empty list adds nothing.
     */
    private fun showActions(shareActions: List<ShareAction>) {
        if (shareActions.isEmpty()) {
            return
        }

        layoutInflater.inflate(
            R.layout.card_divider,
            requireView().findViewById<LinearLayout>(
                ViewIds.action_container
            )
        )
        val container = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
        }
        requireView().findViewById<LinearLayout>(ViewIds.action_container)
            .addView(
                container,
                ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    val horizontalMargin = ThemeHelper.instance.getThemeDimensionPx(
                        requireContext(),
                        R.attr.marginGrid
                    )
                    marginStart = horizontalMargin
                    marginEnd = horizontalMargin
                }
            )
        shareActions.forEachIndexed { index, item: ShareAction ->
            val card = SingleLineCard(
                requireView().findViewById<LinearLayout>(ViewIds.action_container),
                null
            )
            // Cards are bound without a divider or indicator of their own; the shared divider
            // above the list separates the groups.
            card.bind(
                card.containerView,
                SingleLineItem(title = item.title,
                    isSystemTitle = true,
                    iconResourceId = item.icon,
                    hasDivider = false,
                    hasIndicator = false),
                index
            )

            card.containerView.onClick(handler = {
                startShareIntent(
                    this@ShareDialog,
                    item.intent
                )
            })

            // Cards are added with default layout params, so unlike the icon row they get no extra
            // margins.
            container.addView(card.containerView)
        }
    }

    companion object {
        /** A share sheet offering the given actions. */
        fun newInstance(actions: Array<ShareAction>): ShareDialog = ShareDialog().apply {
            // The array is stored under the "actions" key that onCreate reads back.
            arguments = Bundle().apply { putParcelableArray("actions", actions) }
        }

        /**
         * Starts the intent from the fragment, turns off the activity transition animation by
         * passing zero resources, then dismisses the sheet.
         */
        private fun startShareIntent(dialog: ShareDialog, intent: Intent) {
            dialog.startActivity(intent)
            dialog.activity?.overridePendingTransition(0, 0)
            dialog.dismiss()
        }
    }
}
