/*
 * Reports a TEF result to the back office and, for Getcard only, confirms an approved transaction
 * afterwards.
 */
package service;

import com.google.gson.Gson;

import main.Main;
import model.api.TransacaoTefResponse;

import org.json.JSONObject;

public class ServicePool {

    ServiceTefGetcard serviceTefGetcard;

    public void setServiceTefGetcard(ServiceTefGetcard _serviceTefGetcard) {
        this.serviceTefGetcard = _serviceTefGetcard;
    }

    /**
     * Sends the result to the back office, then confirms an approved Getcard transaction.
     */
    public void enviar_retorno_transacao_tef(TransacaoTefResponse transacaoTefResponse) throws Exception {
        // The response is serialized by Gson and reparsed as an org.json object, so the event
        // carries a JSON object.
        Main.socketIO.getSocket().emit("retorno_transacao_tef", new JSONObject(new Gson().toJson(transacaoTefResponse)));
        // Runs after the emit, so the back office gets the result even if the confirmation post
        // throws; a null status never matches.
        if (this.serviceTefGetcard != null && "APROVADA".equals(transacaoTefResponse.getStatus())) {
            this.serviceTefGetcard.confirmar_transacao_tef(transacaoTefResponse);
        }
    }
}
