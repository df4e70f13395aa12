/*
 * Renders a static prompt screen: a full-height scrollable list with a wide pill button, a heading
 * and three fixed idea cards. No state is held; every tap target, the main button and each card's
 * plus circle, calls the one onGoRecord callback, which IdeaCard receives as onAdd.
 */
package com.ixmetra.app.record

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.ixmetra.app.core.ui.BirdCard
import com.ixmetra.app.core.ui.BirdColors

@Composable
fun RecordEmptyScreen(onGoRecord: () -> Unit = {}) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(BirdColors.bg),
    ) {
        // weight(1f) gives the list all the height left in the Column, and the list scrolls when
        // its items are taller than that.
        LazyColumn(
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Because the spacer is its own item, spacedBy adds another 14dp after it, so the
            // button sits 16 + 20 + 14 = 50dp below the list's top.
            item { Spacer(Modifier.height(20.dp)) }
            item {
                Button(
                    onClick = { onGoRecord() },
                    modifier = Modifier.fillMaxWidth().height(56.dp),
                    shape = RoundedCornerShape(50),
                    colors = ButtonDefaults.buttonColors(containerColor = BirdColors.tealBtn),
                ) {
                    Text("去录音", fontWeight = FontWeight.SemiBold)
                }
            }
            item { Text("灵感", color = BirdColors.ink, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold) }
            // Each card gets onGoRecord itself, not a card-specific action, so the callback cannot
            // tell which idea was tapped.
            item { IdeaCard("“你好漂亮！”", "适合初学者，简单易发音", onGoRecord) }
            item { IdeaCard("“恭喜发财！”", "经典节日用语，讨喜又好学", onGoRecord) }
            item { IdeaCard("吹口哨曲调（如《小星星》）", "针对鹦鹉类，更容易上手", onGoRecord) }
        }
    }
}

@Composable
private fun IdeaCard(title: String, desc: String, onAdd: () -> Unit) {
    BirdCard(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // weight(1f) lets the text take only the width left after the 10dp spacer and 36dp
            // circle, so long text wraps instead of pushing the circle off the card.
            Column(modifier = Modifier.weight(1f)) {
                Text(title, color = BirdColors.ink, style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(2.dp))
                Text(desc, color = BirdColors.inkSoft, style = MaterialTheme.typography.bodySmall)
            }
            Spacer(Modifier.width(10.dp))
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .background(BirdColors.tiffanyLight, CircleShape)
                    .clickable { onAdd() },
                contentAlignment = Alignment.Center,
            ) {
                // The icon's contentDescription is the only label screen readers get for this
                // text-free tap target.
                Icon(Icons.Filled.Add, contentDescription = "添加到语料库", tint = BirdColors.tealBtn, modifier = Modifier.size(22.dp))
            }
        }
    }
}
