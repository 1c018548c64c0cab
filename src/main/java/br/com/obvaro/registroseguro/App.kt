package br.com.obvaro.registroseguro

import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Handler

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        val nm = getSystemService(NotificationManager::class.java)
        // Apaga o canal antigo; o canal novo fica mudo desde o início.
        nm.deleteNotificationChannel("gravacao")
        NotificationChannel("registro_discreto", "Serviço", NotificationManager.IMPORTANCE_MIN).apply {
            setShowBadge(false)
            lockscreenVisibility = Notification.VISIBILITY_SECRET
            setSound(null, null)
            enableVibration(false)
            nm.createNotificationChannel(this)
        }
        NotificationChannel(CANAL_AVISOS, "Relatórios", NotificationManager.IMPORTANCE_DEFAULT).apply {
            nm.createNotificationChannel(this)
        }
        // Recupera registros órfãos depois de 10 s.
        Handler(mainLooper).postDelayed({
            Registros.recuperarOrfao(this)
        }, 10_000)
        Envio.agendar(this)
    }

    companion object {
        /** Canal dos avisos de relatório. */
        const val CANAL_AVISOS = "avisos"
    }
}
