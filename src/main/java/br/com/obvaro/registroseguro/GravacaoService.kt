package br.com.obvaro.registroseguro

import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioManager
import android.media.MediaRecorder
import android.media.VolumeProvider
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import java.util.UUID

/**
 * Grava o microfone em primeiro plano, no canal mudo "registro_discreto", em segmentos de
 * [SEGMENTO_MS], cada um fechado por [RegistroLocal.fecharSegmento].
 *
 * Modo pronto ([ligarPronto]): o serviço fica no ar e baixar o volume duas vezes em até 1,5 s
 * inicia ou para a gravação.
 */
class GravacaoService : Service() {
    private val handler = Handler(Looper.getMainLooper())
    private val cortar = Runnable { fecharAtual(); novoSegmento() }
    private var gravador: MediaRecorder? = null
    private var registro: RegistroLocal? = null
    private var segmento = 0
    private var inicioSegmento = 0L
    private var sessao: MediaSession? = null
    private var ultimaTecla = 0L

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val aviso = Notification.Builder(this, "registro_discreto")
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setContentTitle("Registro Seguro")
            .setOngoing(true)
            .build()
        ServiceCompat.startForeground(this, 1, aviso, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
        if (intent?.action == ACAO_PRONTO) ligarSessao() else if (rodando) parar() else iniciar()
        return START_NOT_STICKY
    }

    private fun iniciar() {
        val agora = System.currentTimeMillis()
        val r = Registros.novo(this, UUID.randomUUID().toString())
        r.alterar { it.put("estado", "gravando").put("inicio_utc", agoraUtc(agora)) }
        Registros.marcarAtivo(this, r.id)
        registro = r
        segmento = 0
        rodando = true
        // A hora do servidor sai da rede, fora da thread principal.
        Thread {
            val servidor = runCatching { Api(this).horaServidor() }.getOrNull()
            r.evento("inicio", jsonDe("dispositivo_utc" to agoraUtc(agora), "servidor_utc" to servidor?.let { agoraUtc(it) }))
        }.start()
        novoSegmento()
        repintar()
    }

    private fun novoSegmento() {
        segmento++
        @Suppress("DEPRECATION")
        gravador = MediaRecorder().apply {
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            setOutputFile(registro!!.arquivoTemporario(segmento).path)
            prepare()
            start()
        }
        inicioSegmento = SystemClock.elapsedRealtime()
        handler.postDelayed(cortar, SEGMENTO_MS)
    }

    private fun fecharAtual() {
        handler.removeCallbacks(cortar)
        // stop() falha quando nada foi gravado; o arquivo curto é descartado ao fechar.
        gravador?.run { runCatching { stop() }; release() }
        gravador = null
        registro?.fecharSegmento(segmento, SystemClock.elapsedRealtime() - inicioSegmento)
    }

    private fun parar() {
        val r = registro ?: return
        encerrando = true
        fecharAtual()
        Registros.finalizar(r, System.currentTimeMillis())
        Registros.marcarAtivo(this, null)
        registro = null
        Envio.agendar(this)
        rodando = false
        encerrando = false
        repintar()
        if (!pronto) {
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    private fun ligarSessao() {
        if (sessao != null) return
        sessao = MediaSession(this, "registro").apply {
            setPlaybackToRemote(object : VolumeProvider(VOLUME_CONTROL_RELATIVE, 1, 0) {
                override fun onAdjustVolume(direction: Int) = tecla(direction)
            })
            setPlaybackState(PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 0, 1f).build())
            isActive = true
        }
        pronto = true
    }

    private fun tecla(direcao: Int) {
        if (direcao != AudioManager.ADJUST_LOWER) return
        val agora = SystemClock.elapsedRealtime()
        if (ultimaTecla == 0L || agora - ultimaTecla > 1500) {
            ultimaTecla = agora
            return
        }
        ultimaTecla = 0L
        if (rodando) parar() else iniciar()
    }

    private fun repintar() {
        WidgetGravar.atualizar(this)
        AtalhoTile.atualizar(this)
    }

    override fun onDestroy() {
        pronto = false
        parar()
        sessao?.release()
        sessao = null
        super.onDestroy()
    }

    companion object {
        /** Duração de cada segmento. */
        const val SEGMENTO_MS = 5 * 60_000L
        private const val ACAO_PRONTO = "pronto"

        /** Há gravação em andamento; estado do Compose, então a tela acompanha. */
        var rodando by mutableStateOf(false)
            private set
        /** A gravação está sendo fechada. */
        @Volatile var encerrando = false
            private set
        /** O modo pronto (botões de volume) está no ar. */
        @Volatile var pronto = false
            private set

        fun ligarPronto(ctx: Context) = ContextCompat.startForegroundService(
            ctx, Intent(ctx, GravacaoService::class.java).setAction(ACAO_PRONTO),
        )
    }
}
