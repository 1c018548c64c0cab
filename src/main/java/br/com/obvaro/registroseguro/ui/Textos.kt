/*
 * Holds the fixed Portuguese legal and transparency texts the app shows to users: terms of use, a
 * privacy policy, a consent term for sharing a record with the Lex platform, and two short
 * warnings. The three long texts are raw multi-line strings normalized with trimIndent when the
 * object is first initialized. The two warnings are compile-time constants built by concatenation.
 * Each long text states its own version in its heading, so the wording and its version label are
 * kept together.
 */
package br.com.obvaro.registroseguro.ui

/** Textos de transparência — versionados. */
object Textos {

    /**
     * trimIndent removes the indentation shared by every non-blank line and drops the blank first
     * and last lines. This keeps the spaces that align this literal with the code out of the
     * displayed text. A line indented further than the others keeps only its extra spaces.
     */
    val TERMOS = """
        Termos de uso — versão 1

        1. O que o app faz. O Registro Seguro grava áudio quando você aciona, guarda o arquivo com hashes (impressões digitais) e um log de eventos encadeado, envia ao nosso servidor para transcrição e análise automatizada, e gera um relatório técnico preliminar.

        2. Uso permitido. Você só pode gravar conversas das quais participa. É proibido usar o app para gravar conversas alheias, espionar pessoas ou violar a intimidade de alguém. Você é responsável pelo uso que faz das gravações.

        3. Não é serviço jurídico. A análise é feita por inteligência artificial e pode errar. Ela fala em indícios e possíveis enquadramentos a serem avaliados por advogado. Não é parecer jurídico, não é perícia e não garante resultado em processo.

        4. Integridade. Os hashes, o carimbo de tempo e o log ajudam a mostrar que o arquivo não foi alterado depois de gravado, mas a aceitação como prova é decidida pelo juiz em cada caso.

        5. Encaminhamento a advogados. O botão "Achar advogado" só envia o que você autorizar, depois de você aceitar o termo de consentimento. Você pode revogar a qualquer momento. O app não escolhe advogado por pagamento nem promete resultado.

        6. Exclusão. Você pode apagar cada registro ou a conta inteira a qualquer momento, no app.
    """.trimIndent()

    /**
     * trimIndent keeps the single blank lines between paragraphs, so each topic renders as its own
     * block. The 365-day retention default and the settings paths appear here only as text.
     * Nothing in this object links them to the actual settings.
     */
    val PRIVACIDADE = """
        Política de privacidade — versão 1

        Dados tratados: o áudio que você gravar, a transcrição, a análise, dados técnicos do aparelho (modelo, versão do Android e do app), data e hora, e a localização somente se você ligar essa opção. Não pedimos nome, CPF, e-mail ou telefone: sua conta é anônima, ligada ao aparelho.

        Por que: para guardar o registro com prova de integridade, transcrever, analisar e gerar o relatório que você pediu (execução do serviço solicitado por você), e para encaminhar a advogados somente com seu consentimento.

        Dados sensíveis: gravações podem conter dados sensíveis (saúde, vida sexual, origem racial, etc.). Eles são tratados apenas para a finalidade acima, cifrados no aparelho e no servidor.

        Com quem compartilhamos: provedores que processam em nosso nome — transcrição de áudio e análise por IA (Groq; opcionalmente Anthropic) e hospedagem do servidor — e, só se você autorizar, a plataforma Lex de advogados.

        Quanto tempo: até você apagar, ou pelo prazo de retenção escolhido nos Ajustes (padrão 365 dias). Ao apagar, removemos áudio, transcrição, relatório e log do servidor e do aparelho.

        Seus direitos (LGPD): acessar e exportar seus dados (Ajustes > Exportar meus dados), corrigir, apagar, revogar consentimentos e reclamar à ANPD.
    """.trimIndent()

    /**
     * The version tag in this heading is part of the text users see. The bullet lines sit at the
     * same indentation as the paragraphs, so after trimIndent they start at the left margin like
     * the rest.
     */
    val CONSENTIMENTO_LEX = """
        Termo de consentimento para compartilhamento — versão consentimento-lex-v1

        Ao confirmar, você autoriza o envio dos itens marcados acima deste registro à plataforma Lex, para que advogados cadastrados nela possam avaliar o seu caso e entrar em contato.

        • O envio é feito só agora, uma vez, e fica registrado (data, hora, versão deste termo e itens escolhidos).
        • A Lex recebe links que funcionam por 7 dias e param de funcionar se você revogar.
        • Você pode revogar a qualquer momento na tela do registro; a Lex será avisada para apagar o caso.
        • O app não indica advogado por pagamento, não garante atendimento e não promete resultado.
        • A análise enviada é automática e preliminar; quem avalia o caso é o advogado.
    """.trimIndent()

    /** Aviso curto sobre a licitude da gravação. */
    const val AVISO_GRAVACAO =
        "Use o app apenas em conversas das quais você participa. Gravar a própria " +
            "conversa tende a ser lícito no Brasil; gravar conversa entre outras pessoas, " +
            "sem participar dela, pode ser crime. A validade da gravação como prova " +
            "depende do caso concreto."

    /** Limitação de precisão da análise. */
    const val AVISO_IA =
        "A análise do app é automática e preliminar. Ela aponta indícios para um " +
            "advogado avaliar — não é parecer jurídico, não é prova pericial e não afirma " +
            "que houve crime."
}
