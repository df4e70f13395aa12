/*
 * Holds one changelog entry: version and date strings, plus lists of new features and fixes.
 */
package com.ixmetra.app.settings

data class AboutChangelogItem(
    val version: String,
    val date: String,
    val newFeatures: List<String>,
    val fixes: List<String>,
)
