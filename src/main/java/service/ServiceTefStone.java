package service;

import java.io.IOException;

import main.Main;
import model.api.TransacaoTef;
import model.api.TransacaoTefResponse;

public class ServiceTefStone {

    /**
     * Sends the transaction to the Stone TEF at tef_stone.url and its message to the back office.
     */
    public TransacaoTefResponse proc_transacao_tef(TransacaoTef transacaoTef) throws IOException {
        TransacaoTefResponse transacaoTefResponse = ServiceUtil.post_json(ServiceUtil.get_configuracao("tef_stone.url"), transacaoTef, TransacaoTefResponse.class);
        Main.socketIO.sendTefMsg(transacaoTefResponse.getMensagem());
        return transacaoTefResponse;
    }
}
