package model.api;

/**
 * The acquirer's answer to a TransacaoTef, written back to the back office with Gson.
 */
public class TransacaoTefResponse {

    private String id_transacao;
    /** "APROVADA" or "NEGADA". */
    private String status;
    private String nsu;
    private String codigo_autorizacao;
    private String mensagem;

    public String getStatus() {
        return status;
    }

    public String getMensagem() {
        return mensagem;
    }
}
