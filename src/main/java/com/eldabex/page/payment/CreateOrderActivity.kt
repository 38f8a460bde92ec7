/*
 * Shows one product with its price and a pay button, and reacts to the outcome of a payment. Every
 * incoming intent, at creation or later through onNewIntent, goes through processIntent. A
 * "result" extra reports a finished payment. Otherwise an "id" extra starts loading that product
 * in a coroutine and hides the detail behind a spinner. showProductDetail then fills the page from
 * the product field, which nothing in this class assigns, and wires the button to create an order
 * for productId.
 */
package com.eldabex.page.payment

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.NestedScrollView
import app.config.ViewIds
import app.account2.AccountManager
import app.account2.WeChatShareHelper
import app.card.single.SingleLineCard
import app.card.single.SingleLineItem
import app.net.loadImage
import app.net.startDialog
import app.payment.handlers.FinishOnClickListener
import app.payment.handlers.LoadProductCoroutine
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.eldabex.R
import com.eldabex.api.ApiRequest
import com.eldabex.api.Pool
import com.eldabex.api.PoolContext
import com.eldabex.model.Product
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.jetbrains.anko.AnkoLogger

class CreateOrderActivity : AppCompatActivity(), AnkoLogger {

    companion object

    /**
     * Zero means no product has been requested yet; the value also keys the order created by the
     * pay button.
     */
    private var productId: Long = 0L
    var product: Product? = null

    fun processIntent(intent: Intent) {
        // A result extra takes precedence over id, so a payment outcome never triggers a product
        // reload.
        if (intent.hasExtra("result")) {
            // If the extra isn't a boolean, the default true applies, so it counts as success.
            if (intent.getBooleanExtra("result", true)) {
                startDialog()
                    .setMessage("购买成功")
                    .setCancelable(false)
                    .setPositiveButton("确定", FinishOnClickListener(this))
                    .show()
                AccountManager.instance.requireLogin(null)
            } else {
                val msg = intent.getStringExtra("msg")
                Toast.makeText(
                    this, msg ?: "支付失败", Toast.LENGTH_SHORT
                ).show()
                // After a failure the already loaded product is shown again so the user can retry;
                // with no product loaded the activity finishes.
                showProductDetail()
            }
        } else if (intent.hasExtra("id")) {
            val id = intent.getLongExtra("id", 0L)
            // Only reload when a different product is requested.
            if (id == 0L || id == productId) return
            productId = id
            findViewById<ProgressBar>(ViewIds.loading).visibility = View.VISIBLE
            findViewById<NestedScrollView>(ViewIds.product_detail).visibility = View.GONE
            findViewById<ExtendedFloatingActionButton>(ViewIds.action_main).visibility = View.GONE
            val request = ApiRequest.get("/v2/product.get")
                    .addParam("id", productId.toString())
                    .build()
            val context = PoolContext(this)
            GlobalScope.launch(Pool.UI) {
                LoadProductCoroutine(
                    context,
                    request,
                    this@CreateOrderActivity)()
            }
        }
    }

    fun showProductDetail() {
        val product = product
        // Reaching this without a product closes the activity instead of showing an empty page.
        if (product == null) {
            finish()
            return
        }
        findViewById<ProgressBar>(ViewIds.loading).visibility = View.GONE
        findViewById<NestedScrollView>(ViewIds.product_detail).visibility = View.VISIBLE
        loadImage(findViewById(ViewIds.publication_icon), product.publication?.icon)
        findViewById<TextView>(ViewIds.product_title).text = product.displayName
        val items = listOf(
            SingleLineItem(
                "价格",
                meta = "${product.price / 100.0F} 元"
            )
        )
        val group = findViewById<LinearLayout>(ViewIds.payment_detail)
        // Clearing first keeps rows from piling up when this runs again, for instance after a
        // failed payment.
        group.removeAllViews()
        items.forEachIndexed { index: Int, singleLineItem: SingleLineItem ->
            val card = SingleLineCard(group, null)
            card.bind(card.containerView, singleLineItem, index)
            group.addView(card.containerView)
        }
        findViewById<ExtendedFloatingActionButton>(ViewIds.action_main).setOnClickListener {
            GlobalScope.launch(Dispatchers.Main) {
                val wechatCaller =
                    WeChatShareHelper(this@CreateOrderActivity)
                wechatCaller.createOrder(productId)
            }
        }
        findViewById<ExtendedFloatingActionButton>(ViewIds.action_main)
            .text = product.actionTip.let {
                // A null or empty actionTip falls back to the default label.
                if (it.isNullOrEmpty()) "微信支付" else product.actionTip
        }
        findViewById<ExtendedFloatingActionButton>(ViewIds.action_main)
            .visibility = View.VISIBLE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_order)
        intent?.let {
            processIntent(it)
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        intent?.let {
            processIntent(it)
        }
    }
}
