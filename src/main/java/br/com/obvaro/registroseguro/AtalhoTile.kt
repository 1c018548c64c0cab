package br.com.obvaro.registroseguro

import android.content.ComponentName
import android.content.Context
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService

/**
 * Ladrilho do painel rápido. Tocar abre a [AcionarActivity].
 */
class AtalhoTile : TileService() {

    override fun onStartListening() = pintar()

    override fun onClick() {
        // On Android 14 and later, the Intent overload is not accepted, so the PendingIntent form
        // is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // Android 14+: usa a variante com PendingIntent.
            startActivityAndCollapse(AcionarActivity.pending(this))
        } else {
            startActivityAndCollapse(AcionarActivity.intent(this))
        }
    }

    private fun pintar() {
        val t = qsTile ?: return
        // State and label both come from GravacaoService.rodando when the panel starts listening.
        t.state = if (GravacaoService.rodando) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
        t.label = if (GravacaoService.rodando) "Parar registro" else "Registrar"
        t.updateTile()
    }

    companion object {
        /** Pede ao sistema para repintar o ladrilho; falhas voltam no [Result]. */
        fun atualizar(ctx: Context): Result<Unit> = runCatching {
            // The system can refuse this request, so the exception is returned to the caller
            // instead of being thrown.
            requestListeningState(ctx, ComponentName(ctx, AtalhoTile::class.java))
        }
    }
}
