/*
 * Checks library classes bundled with the app on their own: the profile writer's two modes, the
 * POSIX permission supplier, and the NIO path and exception helpers.
 */
package com.garbezo.iptvapp

import android.content.Context
import android.content.ContextWrapper
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.io.IOException
import java.nio.file.FileSystems
import java.nio.file.Paths
import java.nio.file.attribute.PosixFilePermission.OWNER_READ
import java.nio.file.attribute.PosixFilePermission.OWNER_WRITE

@RunWith(RobolectricTestRunner::class)
class LibraryPiecesTest {
    /** Notes the thread on which the profile write first reads the context. */
    private class Recorder(base: Context) : ContextWrapper(base) {
        @Volatile var thread: Thread? = null
        /**
         * Keeps only the first caller's thread; the elvis stops later reads on other threads from
         * overwriting it.
         */
        override fun getApplicationContext(): Context = baseContext.also { thread = thread ?: Thread.currentThread() }
    }

    @Test
    fun profileInstallerWritesHereOrHandsOff() {
        val here = Recorder(RuntimeEnvironment.getApplication())
        // Mode 1 writes on the calling thread, so the recorded thread is the test's own and a
        // ProfileInstaller log line already exists on return.
        androidx.profileinstaller.WriteProfileRunnable(here, 1).run()
        assertSame(Thread.currentThread(), here.thread)
        assertTrue(ShadowLog.getLogsForTag("ProfileInstaller").isNotEmpty())

        val away = Recorder(RuntimeEnvironment.getApplication())
        // Mode 0 returns before any write; Host.until lets time pass until the pool thread reads
        // the context.
        androidx.profileinstaller.WriteProfileRunnable(away, 0).run()
        Host.until { away.thread != null }
        assertNotSame(Thread.currentThread(), away.thread)
    }

    @Test
    fun guavaPermissionSupplier() {
        // Mode 0 yields owner read and write only, built from the rw------- string.
        val attribute = com.google.common.io.FilePermissionSupplier(0).get()
        assertEquals("posix:permissions", attribute.name())
        assertEquals(setOf(OWNER_READ, OWNER_WRITE), attribute.value())
        // Any other mode throws, and the message ends with the default file system's text.
        val error = runCatching { com.google.common.io.FilePermissionSupplier(1).get() }.exceptionOrNull()
        assertTrue(error is IOException && error.message!!.endsWith(FileSystems.getDefault().toString()))
    }

    @Test
    fun guavaPathsAndExceptions() {
        assertEquals(Paths.get("../a"), com.google.common.io.NioFileCalls.parentRelativePath(arrayOf("a")))
        assertEquals(Paths.get("a/b"), com.google.common.io.NioFileCalls.relativePath(arrayOf("a", "b")))
        assertEquals("loop", com.google.common.io.NioFileCalls.newFileSystemLoopException("loop").file)
        assertEquals("f", com.google.common.io.NioFileCalls.newFileSystemException("f").file)
    }
}
