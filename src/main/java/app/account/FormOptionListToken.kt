/*
 * Carries the generic type List<FormOption> so that Gson can parse JSON arrays of form options.
 */
package app.account

import com.google.gson.reflect.TypeToken
import com.eldabex.widget.form.FormOption

class FormOptionListToken : TypeToken<List<FormOption>>()
