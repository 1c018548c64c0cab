package br.com.obvaro.registroseguro

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import br.com.obvaro.registroseguro.ui.Raiz
import br.com.obvaro.registroseguro.ui.Tema

/**
 * Atividade única. Decide a proteção do acesso:
 * - Acesso por biometria ligado ➜ só abre após o biométrico/senha
 *   do aparelho; ao voltar do segundo plano, re-autentica.
 * - Biometria desligada nos ajustes ➜ abre direto.
 */
class MainActivity : FragmentActivity() {

    /** Sessão já liberada? Zera ao sair do app quando a biometria está ligada. */
    private val liberado: MutableState<Boolean> = mutableStateOf(false)
    /** Registro pedido pelo intent que abriu o app. */
    private val abrirRegistro: MutableState<String?> = mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge() // conteúdo sob as barras transparentes (imersivo)
        super.onCreate(savedInstanceState)
        // Read before setContent so the first composition already sees the requested record.
        abrirRegistro.value = intent?.getStringExtra("registro")
        setContent {
            Tema {
                // The state object itself is passed, so a later onNewIntent change reaches Raiz
                // without recreating the content.
                Raiz(liberado = liberado.value, abrirRegistro = abrirRegistro)
            }
        }
    }

    /** Novo intent pediu um registro específico estando aberto. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Only a present extra overwrites; an intent without it leaves any pending request as it
        // is.
        intent.getStringExtra("registro")?.let { abrirRegistro.value = it }
    }

    override fun onResume() {
        super.onResume()
        // Assim que o app fica visível, agenda o envio do que estiver pendente
        // e garante a captura por botão.
        Thread { Envio.agendar(this, oportunista = true) }.start()
        Prontidao.garantir(this)
        val a = Ajustes(this)
        // With biometrics off, every resume unlocks, so a false left by an earlier locked session
        // never keeps the screen closed.
        if (!a.biometria) { liberado.value = true; return }
        // liberado is cleared only in onStop, so without this every resume during an unlocked
        // session would show the prompt again.
        if (liberado.value) return // já destravou

        val prompt = BiometricPrompt(
            this,
            ContextCompat.getMainExecutor(this),
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    liberado.value = true
                }

                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    // Aparelho sem bloqueio configurado: não há como autenticar, libera.
                    if (errorCode == BiometricPrompt.ERROR_NO_DEVICE_CREDENTIAL) liberado.value = true
                    else finish() // qualquer outro erro: sai do app
                }
            },
        )
        // DEVICE_CREDENTIAL is allowed, so the device PIN or pattern can unlock and no negative
        // button may be set on the prompt.
        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle("Desbloquear")
            .setAllowedAuthenticators(
                BiometricManager.Authenticators.BIOMETRIC_WEAK or
                    BiometricManager.Authenticators.DEVICE_CREDENTIAL,
            )
            .build()
        prompt.authenticate(info)
    }

    override fun onStop() {
        super.onStop()
        // Saiu do app (não rotação): com a biometria ligada, voltar exige
        // autenticar de novo.
        if (Ajustes(this).biometria && !isChangingConfigurations) liberado.value = false
    }
}
