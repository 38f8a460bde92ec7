/*
 * One selectable choice, which can hold nested child choices.
 */
package com.eldabex.widget.form

data class FormOption(
    val value: String,
    val label: String? = null,
    val options: List<FormOption> = emptyList()
) {
    /**
     * Shows label when it is non-null and value otherwise, so FormOption("us") displays us.
     */
    override fun toString(): String {
        return label ?: value
    }
}
