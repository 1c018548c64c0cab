package br.com.obvaro.registroseguro

import android.Manifest
import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.core.content.ContextCompat

/** Trampolim sem tela do ladrilho e do widget: alterna a gravação e fecha. */
class AcionarActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        alternar(this)
        finish()
    }

    companion object {
        fun intent(ctx: Context): Intent =
            Intent(ctx, AcionarActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        fun pending(ctx: Context): PendingIntent = PendingIntent.getActivity(
            ctx, 0, intent(ctx), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        /** Inicia ou para a gravação; sem os termos aceitos ou sem o microfone, abre o app. */
        fun alternar(ctx: Context) {
            if (Ajustes(ctx).termosAceitosVersao.isBlank() ||
                ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
            ) {
                ctx.startActivity(Intent(ctx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } else {
                ContextCompat.startForegroundService(ctx, Intent(ctx, GravacaoService::class.java))
            }
        }
    }
}
