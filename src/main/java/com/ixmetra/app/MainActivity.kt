package com.ixmetra.app

import androidx.datastore.preferences.core.Preferences
import com.ixmetra.app.core.data.SettingsKeys

// Boot order: first launch → Brand splash → Onboarding → Main.
private suspend fun resolveBoot(prefs: Preferences): String =
    if (prefs[SettingsKeys.ONBOARDING_DONE] != true) {
        // Missing flags count as false, so a fresh install starts at "brand".
        if (prefs[SettingsKeys.BRAND_SEEN] == true) "onboarding" else "brand"
    } else {
        "main"
    }
