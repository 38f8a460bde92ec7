package com.eldabex.widget.form

/** How a form field is entered: free text, a number, one of its options, or a path down nested options. */
enum class FormType { Text, Number, Select, Cascade }
