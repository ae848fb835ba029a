package service;

import model.DadosSessaoConta;

public class ServiceDadosSessao {

    /**
     * The logged-in account's protocolo and url, from the settings.
     */
    public DadosSessaoConta get_dados_conta() {
        return new DadosSessaoConta(ServiceUtil.get_configuracao("protocolo"), ServiceUtil.get_configuracao("url"));
    }
}
