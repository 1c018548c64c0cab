package br.com.obvaro.registroseguro

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import br.com.obvaro.registroseguro.ui.dataLocal
import br.com.obvaro.registroseguro.ui.sincronizarStatus
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Envio ao servidor, num job com rede: cria cada registro gravado, manda os segmentos em partes
 * a partir do offset que o servidor já tem, e avisa quando o relatório fica pronto.
 */
class Envio : JobService() {
    override fun onStartJob(params: JobParameters): Boolean {
        Thread {
            val ok = runCatching { executar(this) }.isSuccess
            // Falhou, ou falta o relatório de algum: o sistema roda o job de novo mais tarde.
            jobFinished(params, !ok || aguardando(this))
        }.start()
        return true
    }

    override fun onStopJob(params: JobParameters) = true

    companion object {
        private const val JOB = 1
        private const val PARTE = 64 * 1024

        /** Agenda o envio; [oportunista] envia já, nesta thread, se houver algo pendente. */
        fun agendar(ctx: Context, oportunista: Boolean = false) {
            if (oportunista) {
                if (aguardando(ctx)) runCatching { executar(ctx) }
                return
            }
            ctx.getSystemService(JobScheduler::class.java).schedule(
                JobInfo.Builder(JOB, ComponentName(ctx, Envio::class.java))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .build(),
            )
        }

        private fun aguardando(ctx: Context) = Registros.todos(ctx).any {
            it.estado == "gravado" || (it.estado == "enviado" && it.statusServidor != "pronto")
        }

        @Synchronized
        fun executar(ctx: Context) {
            val api = Api(ctx)
            Registros.todos(ctx).filter { it.estado == "gravado" }.forEach { enviar(api, it) }
            val esperando = Registros.todos(ctx).filter { it.estado == "enviado" && it.statusServidor != "pronto" }
            sincronizarStatus(ctx)
            // RegistroLocal lê o meta do disco a cada acesso: o status já é o sincronizado.
            esperando.filter { it.statusServidor == "pronto" }.forEach { avisar(ctx, it) }
        }

        private fun enviar(api: Api, reg: RegistroLocal) {
            val eventos = File(reg.pasta, "eventos.jsonl").readLines().filter { it.isNotBlank() }.map { JSONObject(it) }
            // 409: o registro já está no servidor.
            api.criarRegistro(reg.meta().put("id", reg.id).put("eventos", JSONArray(eventos)))
            for (seg in reg.segmentos()) {
                val ordem = seg.getInt("ordem")
                val bytes = reg.lerSegmento(seg)
                var offset = api.offset(reg.id, ordem).getInt("offset")
                while (offset < bytes.size) {
                    val ate = minOf(offset + PARTE, bytes.size)
                    offset = api.enviarParte(reg.id, ordem, offset, bytes, offset, ate).getInt("offset")
                }
            }
            reg.alterar { it.put("estado", "enviado") }
        }

        private fun avisar(ctx: Context, reg: RegistroLocal) {
            val abrir = PendingIntent.getActivity(
                ctx, reg.id.hashCode(),
                Intent(ctx, MainActivity::class.java).putExtra("registro", reg.id).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            ctx.getSystemService(NotificationManager::class.java).notify(
                reg.id.hashCode(),
                Notification.Builder(ctx, App.CANAL_AVISOS)
                    .setSmallIcon(android.R.drawable.stat_sys_upload_done)
                    .setContentTitle("Relatório pronto")
                    .setContentText("Registro de ${dataLocal(reg.meta().optString("inicio_utc"))}")
                    .setContentIntent(abrir)
                    .setAutoCancel(true)
                    .build(),
            )
        }
    }
}
