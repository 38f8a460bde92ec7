/*
 * Onboarding fragment that tells earlier users how to migrate their data and offers two choices.
 * It inflates a fixed layout. Once the activity exists, it tracks the screen, sets the app bar
 * titles and intro text, and connects the migrate and skip buttons to their handlers.
 */
package app.account

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.eldabex.R
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.sdk27.coroutines.onClick

class PromoteMigrateFragment : MembershipBaseFragment(), AnkoLogger {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_promote_migrate, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The view lookups below use requireView(), which works here because onCreateView has
        // already returned the inflated layout.
        trackScreen("/onboard/migrate/")
        setAppBarTitles("迁移豌豆荚数据", "我们没有忘记老用户")
        // The intro is one string joined from literals: each \n\n starts a new paragraph, and the
        // lines that begin with · form a short list.
        requireView().findViewById<TextView>(R.id.intro).text = "有点长，非常重要，请仔细看。" + "\n\n由于拾光不再使用豌豆荚提供的账号系统，我们无法直接读取你升级之前使用 Android 版拾光阅读 (豌豆荚一览) 的订阅、收藏数据，需要你点击下方按钮输入豌豆荚账号密码手动迁移。如果你是在 2018 年之前使用 iOS 版拾光阅读 (豌豆荚一览)，也需要进行迁移。" + "\n\n· 如果你不知道豌豆荚账号密码，需先到豌豆荚找回。" + "\n· 如果你之前使用微信、微博等第三方账号登录，也是由豌豆荚账号提供的服务，需要先到豌豆荚绑定邮箱或手机号再迁移。" + "\n\n迁移后，还可以领取我们为老用户准备的自动解锁 Pro 和额外赠送老用户独享的 3 个月「无敌猫罐头」——订阅数量无上限。" + "\n\n给你带来不便，特别抱歉。"
        // Migrate goes through MigrateWandoujiaAction, which calls goToStep on this fragment; skip
        // is handled by PromoteMigrateHandler.
        requireView().findViewById<ExtendedFloatingActionButton>(R.id.action_migrate).onClick(handler = MigrateWandoujiaAction(this@PromoteMigrateFragment))
        requireView().findViewById<MaterialButton>(R.id.action_skip).onClick(handler = PromoteMigrateHandler(this@PromoteMigrateFragment))
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
