/*
 * Copies every map entry whose key is not excluded into a Firebase event's parameters, passed to
 * logEvent as its builder block.
 */
package app.analytics

import com.google.firebase.analytics.ktx.ParametersBuilder

class EventBundleFilter(
    val params: Map<String, String>,
    val excludedKeys: Set<String>
) : (ParametersBuilder) -> Unit {
    override fun invoke(builder: ParametersBuilder) {
        // 过滤掉非标准参数
        params.forEach { (key, value) ->
            if (key !in excludedKeys) {
                builder.param(key, value)
            }
        }
    }
}
