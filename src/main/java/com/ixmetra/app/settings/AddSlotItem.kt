/*
 * Draws a full-width, rounded, outlined button row inside a lazy list that asks for a new custom
 * slot. Tapping it only sets the shared showAddDialog flag to true. The composable that owns that
 * state decides what to show, and it must set the flag back to false itself, because nothing here
 * resets it.
 */
package com.ixmetra.app.settings

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixmetra.app.core.ui.BirdColors

@Composable
fun LazyItemScope.AddSlotItem(showAddDialog: MutableState<Boolean>) {
    // Modifier order matters: clickable comes before padding, so the whole padded area inside the
    // border takes taps, and the padding sits inside the outline.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
        modifier = Modifier
            .fillMaxWidth()
            .border(2.dp, BirdColors.outlineVariant, RoundedCornerShape(16.dp))
            .clickable { showAddDialog.value = true }
            .padding(vertical = 16.dp),
    ) {
        // No content description, because the text beside it already names the action.
        Icon(Icons.Filled.Add, contentDescription = null,
            modifier = Modifier.size(20.dp), tint = BirdColors.grayBlue)
        Spacer(Modifier.width(6.dp))
        Text("添加自定义时段", color = BirdColors.grayBlue, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}
