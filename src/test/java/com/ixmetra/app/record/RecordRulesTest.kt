package com.ixmetra.app.record

import android.os.Looper
import java.time.Duration
import com.ixmetra.app.TestSupport
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Drives the main looper (and real time, which Recorder's silence watch runs on) until [cond]. */
fun until(cond: () -> Boolean) {
    repeat(600) {
        if (cond()) return
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    check(cond()) { "condition not reached" }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FakeMic::class])
class RecordRulesTest {
    @Before fun mic() { FakeMic.amplitude = 5000; FakeMic.bytes = 4000; FakeMic.busy = false }

    @Test
    fun shortAndSilentTakesRejectedAndDiscardRestoresBak() {
        TestSupport.returningUser {
            wordRepository.ensureSeeded()
            wordRepository.recordingFile("w01").writeText("old take")
            wordRepository.saveRecording(wordRepository.getAllWords().first { it.id == "w01" }, 2000)
        }
        val repo = TestSupport.app.container.wordRepository
        val file = repo.recordingFile("w01")
        val bak = java.io.File(file.parentFile, "w01.m4a.bak")
        val vm = RecordViewModel(repo, TestSupport.app)
        vm.initTask("w01")
        until { vm.ui.value.target?.id == "w01" }
        fun take(stop: Boolean) {
            Thread.sleep(200) // lets the previous take's silence watch end
            vm.startRecording()
            until { vm.ui.value.recState == RecState.Recording }
            Thread.sleep(300) // the silence watch samples every 100 ms
            if (stop) vm.completeRecording()
            until { vm.ui.value.recState != RecState.Recording }
        }
        // Under 1000 bytes: rejected, the old take is back.
        FakeMic.bytes = 500
        take(stop = true)
        assertEquals(RecState.Idle, vm.ui.value.recState)
        assertEquals("没听到声音，再试一次", ShadowToast.getTextOfLatestToast())
        assertEquals("old take", file.readText())
        // No speech: stops by itself after 1.5 s of silence and is rejected.
        FakeMic.bytes = 4000
        FakeMic.amplitude = 0
        ShadowToast.reset()
        take(stop = false)
        assertEquals(RecState.Idle, vm.ui.value.recState)
        assertEquals("没听到声音，再试一次", ShadowToast.getTextOfLatestToast())
        assertEquals("old take", file.readText())
        // A good take keeps the old one as .bak; discarding it puts the old one back.
        FakeMic.amplitude = 5000
        take(stop = true)
        assertEquals(RecState.Done, vm.ui.value.recState)
        assertEquals(4000L, file.length())
        assertTrue(bak.exists())
        vm.discardRecording()
        assertEquals(RecState.Idle, vm.ui.value.recState)
        assertEquals("old take", file.readText())
        assertFalse(bak.exists())
        assertEquals(2000, runBlocking { repo.getAllWords() }.first { it.id == "w01" }.recordDurationMs)
        // Re-recording a take that was not saved, then cancelling, keeps the old take.
        take(stop = true)
        Thread.sleep(200)
        vm.rerecord()
        until { vm.ui.value.recState == RecState.Recording }
        vm.cancelRecording()
        assertEquals("old take", file.readText())
        // A saved take, re-recorded on a new task within the ten seconds the take before it is
        // kept, then cancelled, stays.
        take(stop = true)
        vm.saveRecording()
        until { vm.ui.value.recState == RecState.Idle }
        val again = RecordViewModel(repo, TestSupport.app)
        again.initTask("w01")
        until { again.ui.value.target?.id == "w01" }
        Thread.sleep(200)
        again.startRecording()
        until { again.ui.value.recState == RecState.Recording }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        again.cancelRecording()
        assertEquals(4000L, file.length())
    }

    @Test
    fun aBirdResponseThatCannotStartLeavesTheRecordingState() {
        TestSupport.returningUser { wordRepository.ensureSeeded() }
        val vm = WordDetailViewModel(TestSupport.app.container.wordRepository, TestSupport.app)
        vm.init("w01")
        until { vm.ui.value.word != null }
        FakeMic.busy = true
        vm.startResponse()
        assertEquals(RecState.Idle, vm.ui.value.recState)
        assertEquals("录音失败，再试一次", ShadowToast.getTextOfLatestToast())
    }
}
