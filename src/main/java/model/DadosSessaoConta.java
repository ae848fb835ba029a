/*
 * An immutable pair of the protocolo and url settings; either one is null when its setting is
 * absent.
 */
package model;

public class DadosSessaoConta {

    private final String protocolo;
    private final String url;

    public DadosSessaoConta(String protocolo, String url) {
        this.protocolo = protocolo;
        this.url = url;
    }

    public String getProtocolo() {
        return protocolo;
    }

    public String getUrl() {
        return url;
    }
}
