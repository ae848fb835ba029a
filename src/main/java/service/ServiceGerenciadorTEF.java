/*
 * Routes a TEF transaction to the acquirer service that was set and returns that service's
 * response unchanged.
 */
package service;

import model.api.TransacaoTef;
import model.api.TransacaoTefResponse;

public class ServiceGerenciadorTEF {

    ServiceTefStone serviceTefStone;
    ServiceTefGetcard serviceTefGetcard;

    public void setServiceTefStone(ServiceTefStone _serviceTefStone) {
        this.serviceTefStone = _serviceTefStone;
    }

    public void setServiceGetcard(ServiceTefGetcard _serviceTefGetcard) {
        this.serviceTefGetcard = _serviceTefGetcard;
    }

    /**
     * The TEF that was set processes the transaction.
     */
    public TransacaoTefResponse proc_transacao_tef(TransacaoTef transacaoTef) throws Exception {
        // Stone is checked first, so when both services are set, Getcard is never used.
        if (this.serviceTefStone != null) {
            return this.serviceTefStone.proc_transacao_tef(transacaoTef);
        }
        if (this.serviceTefGetcard != null) {
            return this.serviceTefGetcard.proc_transacao_tef(transacaoTef);
        }
        // Reached only when neither setter was called, or both were given null; TefTest expects
        // this exception from a fresh instance.
        throw new Exception("Nenhum TEF definido para processar a transação");
    }
}
