// The README's start: under Robolectric, boots App and MainActivity as Android does, with
// ServidorFalso answering on 127.0.0.1, and writes the screen shown to target/tela.png.
package br.com.obvaro.registroseguro.stubs

import android.graphics.Bitmap
import android.os.Looper
import androidx.core.view.drawToBitmap
import br.com.obvaro.registroseguro.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class Iniciar {
    @get:Rule val aparelho = Aparelho()

    @Test
    fun iniciar() {
        val tela = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val png = File("target/tela.png")
        png.outputStream().use { tela.window.decorView.drawToBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Tela em ${png.absolutePath}")
    }
}
