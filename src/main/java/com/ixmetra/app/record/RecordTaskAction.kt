package com.ixmetra.app.record

import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

/**
 * Wraps the record-button inputs as a plain function object, so the click handler is a single call
 * into handleRecordTask.
 */
private class RecordTaskAction(
    private val granted: Boolean,
    private val path: String,
    private val model: RecordViewModel,
    private val launcher: ManagedActivityResultLauncher<String, Boolean>,
    private val state: MutableState<TaskUiState>
) : () -> Unit {
    override fun invoke() {
        model.handleRecordTask(
            granted = granted,
            path = path,
            onNeedPermission = { launcher.launch(Manifest.permission.RECORD_AUDIO) },
            onUpdate = { action -> action(state) }
        )
    }
}
