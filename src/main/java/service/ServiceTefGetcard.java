package service;

import java.io.IOException;

import model.api.TransacaoTef;
import model.api.TransacaoTefResponse;

public class ServiceTefGetcard {

    /**
     * Sends the transaction to the Getcard TEF at tef_getcard.url.
     */
    public TransacaoTefResponse proc_transacao_tef(TransacaoTef transacaoTef) throws IOException {
        return ServiceUtil.post_json(ServiceUtil.get_configuracao("tef_getcard.url"), transacaoTef, TransacaoTefResponse.class);
    }

    /**
     * Confirms an approved transaction to Getcard.
     */
    public void confirmar_transacao_tef(TransacaoTefResponse transacaoTefResponse) throws IOException {
        ServiceUtil.post_json(ServiceUtil.get_configuracao("tef_getcard.url") + "/confirmar", transacaoTefResponse, TransacaoTefResponse.class);
    }
}
