/*
 * Robolectric shadow for MediaRecorder whose behaviour tests set through companion fields.
 * getMaxAmplitude reports amplitude. start throws while busy is set. stop writes a file of bytes
 * length, every byte 1, at the path last passed to setOutputFile. Tests reset the fields before
 * each run.
 */
package com.ixmetra.app.record

import android.media.MediaRecorder
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder

/** The microphone a device has: a loudness while recording and, on stop, the file it wrote. */
@Implements(MediaRecorder::class)
class FakeMic : ShadowMediaRecorder() {
    private var path: String? = null

    @Implementation
    override fun setOutputFile(path: String) {
        this.path = path
        super.setOutputFile(path)
    }

    @Implementation
    protected fun getMaxAmplitude(): Int = amplitude

    @Implementation
    override fun start() {
        check(!busy) { "microphone busy" }
        super.start()
    }

    @Implementation
    override fun stop() {
        path?.let { File(it).writeBytes(ByteArray(bytes) { 1 }) }
        super.stop()
    }

    companion object {
        var amplitude = 5000
        var bytes = 4000
        var busy = false
    }
}
