// Stand-in of the device's microphone (Robolectric's MediaRecorder writes nothing): on stop() it
// writes to the output file one byte of noise for every 4 ms recorded on the SystemClock, so a
// recording under Robolectric has real segments. Installed through robolectric.properties.
package br.com.obvaro.registroseguro.stubs

import android.media.MediaRecorder
import android.os.SystemClock
import java.io.File
import kotlin.random.Random
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder

@Implements(MediaRecorder::class)
class MicrofoneFalso : ShadowMediaRecorder() {
    private var inicio = 0L

    @Implementation
    override fun start() {
        super.start()
        inicio = SystemClock.elapsedRealtime()
    }

    @Implementation
    override fun stop() {
        super.stop()
        // Writes only at stop(), and random noise, not the encoded audio MediaRecorder produces.
        File(outputPath).writeBytes(Random.nextBytes(((SystemClock.elapsedRealtime() - inicio) / 4).toInt()))
    }
}
