package br.com.obvaro.registroseguro

import java.io.IOException

/** Resposta de erro do servidor: [codigo] HTTP e a mensagem do campo "erro". */
class ErroApi(val codigo: Int, mensagem: String) : IOException(mensagem)
