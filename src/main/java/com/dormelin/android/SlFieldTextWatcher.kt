/*
 * Hands each completed edit of a text field to a callback as a string; the two earlier hooks do
 * nothing.
 */
package com.dormelin.android

import android.text.Editable
import android.text.TextWatcher

class SlFieldTextWatcher(
    private val onChange: (String) -> Unit,
    private val activity: MainActivity,
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
    override fun afterTextChanged(s: Editable?) {
        onChange(s?.toString() ?: "")
        // The callback runs first, so this render reads ClientState.value after it returns.
        activity.updateDynamic(ClientState.value)
    }
}
