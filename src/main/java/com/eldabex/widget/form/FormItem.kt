/*
 * Holds one form field's kind, label, required flag, choices and optional starting value.
 */
package com.eldabex.widget.form

data class FormItem(
    val id: String,
    val type: FormType,
    val label: String,
    val required: Boolean = false,
    val options: List<FormOption> = emptyList(),
    val defaultValue: String? = null
)
