/*
 * Adapts SettingsViewModel.setFontScale to a (String) -> Unit callback, passing the scale string
 * through unchanged.
 */
package com.ixmetra.app.settings

internal class FontScaleSetter(
    private val viewModel: SettingsViewModel,
) : Function1<String, Unit> {
    override fun invoke(scale: String) {
        viewModel.setFontScale(scale)
    }
}
