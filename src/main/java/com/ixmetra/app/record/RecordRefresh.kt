package com.ixmetra.app.record

/**
 * Declared suspend, so it can only be called from a coroutine.
 */
private suspend fun refreshRecords(vm: RecordViewModel) {
    vm.refresh()
}
