package br.com.obvaro.registroseguro

import android.content.Context

/**
 * Garante que a captura por botão está no ar, religando o serviço se ele
 * não estiver pronto.
 *
 * Respeita os ajustes: atalho desligado, nada a fazer.
 */
object Prontidao {

    /** Religa a captura por botão se o atalho está ligado e o serviço sumiu. */
    fun garantir(ctx: Context) {
        if (!Ajustes(ctx).atalhoVolume) return
        // A ready service is left alone; it is restarted only with the shortcut on and the terms
        // accepted.
        if (GravacaoService.pronto) return
        // Só religa depois que os termos foram aceitos.
        if (Ajustes(ctx).termosAceitosVersao.isNotBlank()) GravacaoService.ligarPronto(ctx)
    }
}
