/*
 * Builds Android input views from a list of FormItem descriptions and tracks how their values
 * differ from each item's default. buildTo inflates one view per item by type: a text or number
 * field, a single dropdown, or a two-level cascade dropdown. It tags each view with its item and
 * adds it to the container. Listeners on those views report new values through itemChanged into
 * the shared updatedData map. getAllData merges updatedData over the defaults, and validate walks
 * the container's tagged children to mark empty required fields.
 */
package com.eldabex.widget.form

import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.LinearLayout
import androidx.core.view.children
import app.net.inflate
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.eldabex.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class Form(private val items: List<FormItem>) {
    private val updatedData: MutableMap<String, String> = mutableMapOf()

    /**
     * The cascade layout holds two dropdowns: the first lists item.options, and the second lists
     * the options of whichever first entry was picked.
     */
    private fun createCascadeField(container: ViewGroup, item: FormItem): View {
        val cascadeField = container.inflate(R.layout.form_cascade) as LinearLayout
        val firstFieldLayout = cascadeField.findViewById<TextInputLayout>(R.id.first_field)
        val secondFieldLayout = cascadeField.findViewById<TextInputLayout>(R.id.second_field)

        firstFieldLayout.hint = "-"
        secondFieldLayout.hint = item.label
        secondFieldLayout.helperText = "请选择${item.label}" + if (item.required) "（必填）" else ""

        val firstTextView = firstFieldLayout.findViewById<AutoCompleteTextView>(R.id.first_select)
        val secondTextView = secondFieldLayout.findViewById<AutoCompleteTextView>(R.id.second_select)

        firstTextView.setAdapter(
            ArrayAdapter(
                container.context,
                android.R.layout.simple_dropdown_item_1line,
                item.options
            )
        )

        // Index of the last picked first-level option, captured by both listeners so the second
        // listener can resolve its position against the right sublist; it starts at 0 before any
        // pick.
        var first = 0
        firstTextView.setOnItemClickListener { _, _, i, _ ->
            first = i
            // Picking a first-level option swaps the second list and clears its text. Its value is
            // reset through itemChanged(null): with default "x" this stores "" for the item, and
            // with no default it removes the entry.
            secondTextView.setAdapter(
                ArrayAdapter(
                    container.context,
                    android.R.layout.simple_dropdown_item_1line,
                    item.options[i].options
                )
            )
            secondTextView.setText(null)
            itemChanged(item, null)
        }
        secondTextView.setOnItemClickListener { _, _, position, _ ->
            val value = item.options[first].options[position].value
            itemChanged(item, value)
            validateItem(item, value, secondTextView)
        }

        return cascadeField
    }

    private fun createSelectField(container: ViewGroup, item: FormItem): View {
        val selectField = container.inflate(R.layout.form_select) as TextInputLayout
        selectField.hint = item.label
        selectField.helperText = "请选择${item.label}" + if (item.required) "（必填）" else ""

        val autoCompleteTextView = selectField.findViewById<AutoCompleteTextView>(R.id.text_select)
        autoCompleteTextView.setAdapter(
            ArrayAdapter(
                container.context,
                android.R.layout.simple_dropdown_item_1line,
                item.options
            )
        )
        // Positions index item.options directly, because this adapter is built from that same
        // list.
        autoCompleteTextView.setOnItemClickListener { _, _, position, _ ->
            val value = item.options[position].value
            itemChanged(item, value)
            validateItem(item, value, selectField)
        }

        return selectField
    }

    private fun createTextField(container: ViewGroup, item: FormItem): View {
        val textField = container.inflate(R.layout.form_textfield) as TextInputLayout
        textField.hint = item.label
        textField.helperText = "请输入${item.label}" + if (item.required) "（必填）" else ""

        val textInput = textField.findViewById<TextInputEditText>(R.id.text_input)
        when (item.type) {
            // Only Number changes the keyboard; Text keeps the layout's input type.
            FormType.Number -> textInput.inputType = InputType.TYPE_CLASS_NUMBER
            else -> {
            }
        }
        // focus changes are handled in a coroutine on the main dispatcher
        textInput.setOnFocusChangeListener { view, hasFocus ->
            GlobalScope.launch(Dispatchers.Main) {
                // Gaining focus clears any shown error; losing focus re-checks the current text.
                if (hasFocus) textField.error = null
                else validateItem(item, textInput.editableText?.toString(), view)
            }
        }
        textInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                // Every edit is reported, so updatedData follows the text as it is typed.
                itemChanged(item, textInput.editableText?.toString())
            }

        })
        return textField

    }

    /**
     * Keeps only values that differ from the default, with null and a missing default both read as
     * "". For example, default null and value "" removes the entry, while default "5" and value ""
     * stores "".
     */
    private fun itemChanged(item: FormItem, newValue: String?) {
        val value = newValue ?: ""
        if ((item.defaultValue ?: "") != value) updatedData[item.id] = value
        else updatedData.remove(item.id)
    }

    /**
     * Returns true when the item is required but the value is null or empty, meaning a validation
     * error; it also sets or clears the error on the layout. For a cascade LinearLayout, the error
     * goes on its second field.
     */
    private fun validateItem(item: FormItem, value: String?, view: View): Boolean {
        val required = (item.required && (value.isNullOrEmpty()))
        when (view) {
            is TextInputLayout -> {
                if (required) view.error = ("必须填写${item.label}")
                else view.error = null
            }
            is LinearLayout -> {
                val secondField = view.findViewById<TextInputLayout>(R.id.second_field)
                if (required) {
                    secondField.error = ("必须填写${item.label}")
                } else secondField.error = null
            }
            else -> {
            }
        }
        return required
    }

    fun buildTo(container: ViewGroup) {
        // Each view carries its FormItem under R.id.form_item, which validate relies on to find
        // form fields among the container's children.
        items.forEach {
            val view = when (it.type) {
                FormType.Cascade -> createCascadeField(container, it)
                FormType.Select -> createSelectField(container, it)
                FormType.Number,
                FormType.Text -> createTextField(container, it)
            }
            view?.apply {
                setTag(R.id.form_item, it)
            }?.also(container::addView)
        }
    }

    fun getItems(): List<FormItem> {
        return items
    }

    fun getUpdatedData(): Map<String, String> {
        return updatedData
    }

    /**
     * Updated values override defaults. An item with no default and no change is left out, so with
     * default null and no edits its id is absent.
     */
    fun getAllData(): Map<String, String> {
        return buildMap {
            items.forEach {
                var value = it.defaultValue
                if (updatedData.containsKey(it.id)) value = updatedData[it.id]
                if (value != null) put(it.id, value)
            }
        }
    }

    /**
     * Validates every form field in the container.
     *
     * @param container root or content layout
     * @return true when no form field has a validation error
     */
    fun validate(container: ViewGroup): Boolean {
        // Validation uses merged data, so an untouched field with a non-empty default passes a
        // required check.
        val data = getAllData()
        // Only direct children are checked, and untagged children count as valid. toList()
        // evaluates every field before all(), so each required field gets its error shown instead
        // of stopping at the first failure.
        return container.children.map { view ->
            val tag = view.getTag(R.id.form_item)
            if (tag != null && tag is FormItem) {
                !validateItem(tag, data[tag.id], view)
            } else true
        }.toList().all { it }
    }
}
