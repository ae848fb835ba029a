package model.api;

/**
 * A TEF transaction as the back office sends it, read with Gson.
 */
public class TransacaoTef {

    private String id_transacao;
    /** "venda" or "cancelamento". */
    private String operacao;
    private double valor;
    /** The sale that a cancel undoes. */
    private String nsu;
}
