package com.ixmetra.app.settings

private class FontScaleSetter(
    private val viewModel: SettingsViewModel,
) : Function1<String, Unit> {
    override fun invoke(scale: String) {
        // The scale arrives as a string and is passed through unparsed.
        viewModel.setFontScale(scale)
    }
}
