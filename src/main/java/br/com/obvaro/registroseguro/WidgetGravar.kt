/*
 * Home-screen widget with one button whose label and background follow GravacaoService.rodando.
 * Tapping it fires AcionarActivity's pending intent. The system repaints through onUpdate, and app
 * code calls atualizar after the recording state changes.
 */
package br.com.obvaro.registroseguro

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.widget.RemoteViews

class WidgetGravar : AppWidgetProvider() {
    override fun onUpdate(ctx: Context, gerenciador: AppWidgetManager, ids: IntArray) = pintar(ctx, gerenciador, ids)

    companion object {
        fun atualizar(ctx: Context) {
            val g = AppWidgetManager.getInstance(ctx)
            // Fetches every placed instance of this provider, so all of them get the same views.
            val ids = g.getAppWidgetIds(ComponentName(ctx, WidgetGravar::class.java))
            pintar(ctx, g, ids)
        }

        fun pintar(ctx: Context, g: AppWidgetManager, ids: IntArray) {
            val on = GravacaoService.rodando
            val v = RemoteViews(ctx.packageName, R.layout.widget_gravar)
            // Texto e fundo refletem se há gravação em andamento.
            v.setTextViewText(R.id.widget_texto, if (on) "Parar" else "Registrar")
            v.setInt(
                R.id.widget_botao,
                "setBackgroundResource",
                if (on) R.drawable.widget_fundo_ativo else R.drawable.widget_fundo,
            )
            v.setOnClickPendingIntent(R.id.widget_botao, AcionarActivity.pending(ctx))
            g.updateAppWidget(ids, v)
        }
    }
}
