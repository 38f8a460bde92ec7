/*
 * Runs a three-step onboarding screen: a static intro, then a topics step whose chips fill
 * selectedListIds, then a users step whose cards fill selectedUserIds, and finally
 * OnboardFinishAction. Each step calls startLoading to set the heading, clear the shared lists
 * container and show the spinner. It then rewires the one floating button to advance to the next
 * step. Topic and user data are fetched in coroutines by loaders that are handed this activity,
 * and bindSections and bindUsers add the returned events as views. The two selection sets are the
 * only state carried across steps.
 */
package com.eldabex.page.account

import card.paging.KeyValueStore
import app.account.OnboardEventsLoader
import app.account.LoadUserEventsCoroutine
import app.util.AppHelpers
import android.os.Bundle
import app.account.OnboardFinishAction
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.eldabex.R
import app.config.ViewIds
import app.account2.AccountManager
import com.eldabex.api.ApiRequest
import com.eldabex.api.Pool
import com.eldabex.api.PoolContext
import app.card.single.LargeSingleLineCard
import app.card.single.SingleLineItem
import com.eldabex.card.event.UserGrandeCard
import com.eldabex.model.Event
import app.ui.theme.ThemeHelper
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.info
import org.jetbrains.anko.sdk27.coroutines.onClick

class OnboardActivity : AppCompatActivity(), AnkoLogger {

    /** The topics step's load, which the next step cancels so that a late answer lands nowhere. */
    private var topicsLoad: Job? = null

    /**
     * Adds one ChipGroup per event whose section has events, and one chip per section event that
     * has listInfo. Each chip is tagged with its list id under R.id.markable so
     * chipOnChangedListener can read it back. An event with a null or empty section adds nothing.
     */
    fun bindSections(events: List<Event>) {

        for (event in events) {
            val sectionEvents = event.section?.events
            if (sectionEvents.isNullOrEmpty()) {
                continue
            }
            val chips = ChipGroup(this, null)
            val params = ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            // Top and bottom margins both come from the theme's grid dimension, as for every card
            // this screen adds.
            params.topMargin = ThemeHelper.instance.getThemeDimensionPx(this, R.attr.grid)
            params.bottomMargin = ThemeHelper.instance.getThemeDimensionPx(this, R.attr.grid)
            findViewById<LinearLayout>(ViewIds.lists).addView(
                chips, params
            )
            info { "chips group added" }
            for (sectionEvent in sectionEvents) {
                val listInfo = sectionEvent.listInfo ?: continue
                val chip =
                    layoutInflater.inflate(R.layout.card_list_chip, chips, false) as Chip
                chip.text = listInfo.name
                chip.setTag(
                    R.id.markable,
                    listInfo.listId
                )
                // One shared listener serves all chips and tells them apart only by the tag set
                // above.
                chip.setOnCheckedChangeListener(chipOnChangedListener)
                chips.addView(chip)
            }
        }
    }

    /**
     * Adds one UserGrandeCard per event to the lists container and passes each event's position as
     * the bind index, so three events yield cards bound at 0, 1 and 2.
     */
    fun bindUsers(events: List<Event>) {
        // A follow adds the user id and an unfollow removes it; since the target is a set,
        // following the same user twice still leaves one entry.
        val listener: (String, Boolean) -> Unit = { userId, followed ->
            if (followed) {
                selectedUserIds.add(userId)
            } else {
                selectedUserIds.remove(userId)
            }
        }
        // The cards select rather than open, and report each toggle to the listener.
        val holder = object : KeyValueStore<Event> {
            // Every key loads a fresh selection Event, so no stored state is read back into a
            // card.
            override fun loadItem(key: String) = Event(type = "selection")
            override fun saveItem(key: String, item: Event) = listener(item.user?.uid.toString(), item.isSelected == true)
        }
        for ((index, event) in events.withIndex()) {

            val card = UserGrandeCard(findViewById<LinearLayout>(ViewIds.lists), holder)
            info { "event $event $index" }
            card.bind(card.containerView, event, index)

            findViewById<LinearLayout>(ViewIds.lists)
                .addView(
                    card.containerView,
                    ViewGroup.MarginLayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply {
                        topMargin = ThemeHelper.instance.getThemeDimensionPx(this@OnboardActivity, R.attr.grid)
                        bottomMargin = ThemeHelper.instance.getThemeDimensionPx(this@OnboardActivity, R.attr.grid)
                    }
                )
            info { "users added" }
        }
    }

    fun loadListsEvents() {
        AppHelpers.markScreenShown(this, "/onboard/magazines/")
        startLoading(
            "选择你感兴趣的主题", "订阅主题后，你可以看到云帆推荐的内容，也可以在主题中发现更多订阅"
        )
        // Replaces the intro's click target, so the next tap moves to the users step.
        findViewById<ExtendedFloatingActionButton>(ViewIds.login).text = "下一步"
        findViewById<ExtendedFloatingActionButton>(ViewIds.login)
            .onClick {
                loadUsersEvents()
            }

        val request = ApiRequest.get("/v2/user.onboard.events")
        val context = PoolContext(this)
        // The job is kept so that loadUsersEvents can cancel it, and load receives the launched
        // coroutine's own scope.
        topicsLoad = GlobalScope.launch(Pool.UI) {
            OnboardEventsLoader(context, request, this@OnboardActivity).load(this)
        }
    }

    fun loadUsersEvents() {
        topicsLoad?.cancel()
        AppHelpers.markScreenShown(this, "/onboard/profiles/")
        startLoading(
            "关注先锋读者",
            "先锋读者是云帆杂志里唯一的认证用户，是不同领域的重度阅读者，关注后可以看到他 / 她们的马克和笔记，探索更多好内容。"
        )
        findViewById<ExtendedFloatingActionButton>(ViewIds.login).text = "下一步"
        // Replaces the users step's target, so the next tap finishes onboarding on the login screen.
        findViewById<ExtendedFloatingActionButton>(ViewIds.login)
            .onClick {
                // Inside Anko's onClick, this is the handler's coroutine scope and it is the
                // tapped view, which is asserted non-null before being passed on.
                OnboardFinishAction(this, it!!, this@OnboardActivity)()
            }
        val request = ApiRequest.get("/v2/user.onboard.userEvents")
        val context = PoolContext(this)
        GlobalScope.launch(Pool.UI) {
            LoadUserEventsCoroutine(this, context, request, this@OnboardActivity).load()
        }
    }

    private fun onboardFinished() {
        AccountManager.instance.markOnboarded()
    }

    /**
     * Builds the intro step: a toolbar whose navigation icon acts as back, four static feature
     * rows, and a button that starts the topics step.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboard)
        setSupportActionBar(findViewById(ViewIds.toolbar))
        supportActionBar?.setDisplayShowTitleEnabled(false)


        findViewById<Toolbar>(ViewIds.toolbar).setNavigationOnClickListener { onBackPressed() }
        findViewById<ExtendedFloatingActionButton>(ViewIds.login).onClick {
            info { "user select ${selectedListIds} lists" }
            LoginActivity.start(
                this@OnboardActivity,
                from = "onboard",
                onboardLists = selectedListIds.toTypedArray(),
                onboardUsers = selectedUserIds.toTypedArray()
            )
            finish()
        }

        AppHelpers.markScreenShown(this, "/onboard/intro/")

        startLoading(
            "订阅一切，马克一切",
            "为少数认真阅读的人设计的产品"
        )

        // The intro content is static, so the spinner that startLoading just showed is hidden
        // again at once.
        findViewById<ProgressBar>(ViewIds.loading).visibility = View.GONE

        listOf(
            SingleLineItem(
                title = "一个可以订阅任意公众号和 RSS 的阅读器",
                iconResourceId = R.drawable.onboard_subscibe
            ),
            SingleLineItem(
                title = "一本覆盖了 40 多个兴趣的高品质杂志",
                iconResourceId = R.drawable.onboard_magazines
            ),
            SingleLineItem(
                title = "一支认真阅读时手边离不开的马克笔",
                iconResourceId = R.drawable.onboard_mark
            ),
            SingleLineItem(
                title = "一个可以让好内容流动起来的阅读空间",
                iconResourceId = R.drawable.onboard_activities
            )
        )
            .let { items ->
                findViewById<TextView>(ViewIds.intro).apply {
                    // startLoading hid the intro text, so it has to be made visible again after
                    // that call.
                    visibility = View.VISIBLE
                    text = "全新的云帆杂志，已经合并了原有云帆阅读的功能，还有更多。"
                }
                // These cards get no store, only the item and its position, 0 to 3 for the four
                // rows above.
                items.forEachIndexed { index, item ->
                    val card = LargeSingleLineCard(findViewById<LinearLayout>(ViewIds.lists), null)

                    card.bind(card.containerView, item, index)

                    findViewById<LinearLayout>(ViewIds.lists).addView(
                        card.containerView, ViewGroup.MarginLayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        ).apply {
                            topMargin = ThemeHelper.instance.getThemeDimensionPx(this@OnboardActivity, R.attr.grid)
                            bottomMargin = ThemeHelper.instance.getThemeDimensionPx(this@OnboardActivity, R.attr.grid)
                        }
                    )
                    info { "intro added" }
                }

            }
        // The login view is looked up as a Button here, which works because
        // ExtendedFloatingActionButton is a Button subclass.
        findViewById<Button>(ViewIds.login).text = "知道了"
        // Because this target is set last, it replaces any earlier one on the same button, so the
        // first tap opens the topics step.
        findViewById<ExtendedFloatingActionButton>(ViewIds.login).onClick {
            loadListsEvents()
        }
    }

    /**
     * Filled and emptied by the topic chips; as a set it holds each list id at most once however
     * often a chip is toggled.
     */
    val selectedListIds = mutableSetOf<String>()

    /**
     * Filled and emptied through the store that bindUsers hands to each user card.
     */
    val selectedUserIds = mutableSetOf<String>()

    private val chipOnChangedListener: CompoundButton.OnCheckedChangeListener =
        object : CompoundButton.OnCheckedChangeListener {

            override fun onCheckedChanged(view: CompoundButton, checked: Boolean) {

                info { "click $view, $checked" }
                // The tag must be a String, so the cast throws for any chip whose tag was set to
                // anything else.
                val id = view.getTag(R.id.markable) as String
                if (checked) {
                    selectedListIds.add(id)
                } else {
                    selectedListIds.remove(id)
                }
            }
        }

    public override fun onResume() {
        super.onResume()
        // Runs on every return to the screen, apart from the per-step screen paths reported when
        // each step starts.
        AppHelpers.markScreenResumed(this)
    }

    /**
     * Resets the shared lists container for a new step. It sets the heading, shows the spinner,
     * hides the intro text and removes every view, including chips or cards from the previous
     * step. The two id sets are not touched, so earlier selections are kept even though their
     * views are gone.
     */
    private fun startLoading(title: String, subtitle: String): Unit {
        findViewById<TextView>(R.id.title).text = title
        findViewById<TextView>(R.id.subtitle).text = subtitle
        findViewById<ProgressBar>(ViewIds.loading).visibility = View.VISIBLE
        findViewById<TextView>(ViewIds.intro).visibility = View.GONE
        findViewById<LinearLayout>(ViewIds.lists).removeAllViews()
    }
}
