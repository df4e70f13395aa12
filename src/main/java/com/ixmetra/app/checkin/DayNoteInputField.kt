/*
 * Shows a fixed-height outlined text field bound to caller-owned text state, and raises a
 * userEdited flag on every user change.
 */
package com.ixmetra.app.checkin

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixmetra.app.core.ui.BirdColors

/** 文本输入区：输入后同时标记为用户已编辑。 */
@Composable
internal fun DayNoteInputField(
    text: MutableState<String>,
    userEdited: MutableState<Boolean>,
) {
    // onValueChange writes the new text and then sets userEdited to true. Nothing here resets the
    // flag, so it stays true even if the user restores the original text. Writes to text.value
    // from elsewhere do not set it.
    OutlinedTextField(
        value = text.value,
        onValueChange = { text.value = it; userEdited.value = true },
        modifier = Modifier.fillMaxWidth().height(220.dp),
        placeholder = {},
        shape = RoundedCornerShape(12.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = BirdColors.ink,
            unfocusedTextColor = BirdColors.ink,
            focusedContainerColor = BirdColors.surfaceContainerLow,
            unfocusedContainerColor = BirdColors.surfaceContainerLow,
            cursorColor = BirdColors.tealDeep,
            focusedBorderColor = BirdColors.tealBtn,
            unfocusedBorderColor = BirdColors.line,
        ),
    )
}
