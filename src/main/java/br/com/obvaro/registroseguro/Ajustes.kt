package br.com.obvaro.registroseguro

import android.content.Context

/** Ajustes e credenciais da conta anônima, guardados em SharedPreferences. */
class Ajustes(ctx: Context) {
    private val p = ctx.getSharedPreferences("ajustes", Context.MODE_PRIVATE)

    var usuarioId: String
        get() = p.getString("usuario_id", "").orEmpty()
        set(v) = p.edit().putString("usuario_id", v).apply()
    var tokenAcesso: String
        get() = p.getString("token_acesso", "").orEmpty()
        set(v) = p.edit().putString("token_acesso", v).apply()
    var tokenRenovacao: String
        get() = p.getString("token_renovacao", "").orEmpty()
        set(v) = p.edit().putString("token_renovacao", v).apply()
    var tokenAcessoExpira: Long
        get() = p.getLong("token_acesso_expira", 0)
        set(v) = p.edit().putLong("token_acesso_expira", v).apply()
    var biometria: Boolean
        get() = p.getBoolean("biometria", false)
        set(v) = p.edit().putBoolean("biometria", v).apply()
    var atalhoVolume: Boolean
        get() = p.getBoolean("atalho_volume", false)
        set(v) = p.edit().putBoolean("atalho_volume", v).apply()
    var termosAceitosVersao: String
        get() = p.getString("termos_aceitos_versao", "").orEmpty()
        set(v) = p.edit().putString("termos_aceitos_versao", v).apply()
    /** Prazo de retenção no servidor; 365 dias é o padrão da política de privacidade. */
    var retencaoDias: Int
        get() = p.getInt("retencao_dias", 365)
        set(v) = p.edit().putInt("retencao_dias", v).apply()

    fun limparTudo() = p.edit().clear().apply()
}
