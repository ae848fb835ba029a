/*
 * Keeps one Socket.IO connection between this program and a remote server, and answers the
 * server's printing and TEF payment commands. The constructor reads the session account data,
 * picks the endpoint from its protocol and url, and registers the connection-level listeners. A
 * server "conectado" event starts token authentication, and the "autenticado" reply registers the
 * feature listeners, starts the heartbeat and re-sends the local TEF flags. A disconnect removes
 * the feature listeners and stops the heartbeat, so the next login registers them again without
 * duplicates. The token, config id and TEF services must be set through the chained setters before
 * conectar, because the listeners read those fields when events arrive.
 */
package service;

import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;
import com.google.gson.Gson;

import java.io.IOException;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;

import model.DadosSessaoConta;
import model.SocketEvent;
import model.api.TransacaoTef;
import model.api.TransacaoTefResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SocketIOv051 {

    /**
     * Null if createSocket matched no known protocol; every emit and listener below goes through
     * this one instance.
     */
    Socket socket;
    /**
     * Holds the flags that keep the "autenticado" listener to one registration and record which
     * TEF integrations this client has turned on.
     */
    SocketEvent socketEvent;
    //=== INICIO config/global
    String endpoint_prod = "https://ws.vendor.example:8000/systembridge";
    String endpoint_qa = "https://nodeqaext.vendor.example:8000/systembridge";
    String endpoint_qa_intranet = "https://nodeqa.vendor.example:8000/systembridge";
    String endpoint_michelle_2 = "https://ws.vendor.example:8001/systembridge";
    //=== FIM config/global
    String token = null;
    /**
     * Sent with the token in the authentication payload; it may still be null there, since only
     * the token is checked.
     */
    String id_config_systembridge = null;

    /**
     * Capacity of the processed-print-command cache; once it is exceeded, the oldest hash is
     * dropped.
     */
    private static final int CACHE_COMANDO_MAX_SIZE = 10000; // Defina o tamanho máximo desejado
    /**
     * Static, so every instance in the JVM shares one record of handled spool hashes, and it lasts
     * across reconnects.
     */
    private static final LinkedHashMap<String, Integer> cacheComando = createCacheMap();

    /**
     * Handed to each new TEF manager per event; a listener passes whatever is set when the event
     * arrives, null if no setter ran.
     */
    ServiceTefStone serviceTefStone;
    ServiceTefGetcard serviceTefGetcard;

    /**
     * Replaced on every login by emit_systembridge_alive and cancelled on disconnect.
     */
    Timer systembridge_alive_timer;

    /**
     * The session account data must already be available, since its protocol and url choose the
     * endpoint. The connection is only configured here; conectar opens it.
     */
    public SocketIOv051() throws URISyntaxException {
        this.socketEvent = new SocketEvent();
        ServiceDadosSessao serviceDadosSessao = new ServiceDadosSessao();
        DadosSessaoConta dadosConta = serviceDadosSessao.get_dados_conta();
        createSocket(dadosConta.getProtocolo(), dadosConta.getUrl());
        prepareSocket();
        this.systembridge_alive_timer = new Timer();
    }

    /**
     * Setters return this so that configuration can be chained before conectar.
     */
    public SocketIOv051 setServiceTefStone(ServiceTefStone _serviceTefStone) {
        this.serviceTefStone = _serviceTefStone;
        return this;
    }

    public SocketIOv051 setServiceTefGetcard(ServiceTefGetcard _serviceTefGetcard) {
        this.serviceTefGetcard = _serviceTefGetcard;
        return this;
    }

    public SocketIOv051 set_token(String _token) {
        this.token = _token;
        return this;
    }

    public SocketIOv051 set_id_config_systembridge(String _id_config_systembridge) {
        this.id_config_systembridge = _id_config_systembridge;
        return this;
    }

    /**
     * Only opens the transport; authentication waits for the server's "conectado" event.
     */
    public SocketIOv051 conectar() {
        this.socket.connect();
        return this;
    }

    public SocketIOv051 desconectar() {
        this.socket.disconnect();
        return this;
    }

    /**
     * Runs on every "conectado", so each reconnect emits the token again. A missing token raises
     * an Exception that the catch below turns into an error dialog instead of letting it reach the
     * caller.
     */
    private void autenticar_token() throws Exception {
        try {
            if (this.token == null) {
                throw new Exception("Não foi possivel obter o Token para autenticação no socket");
            }
            JSONObject json_param = new JSONObject();
            json_param.put("token", this.token);
            json_param.put("id_config_systembridge", this.id_config_systembridge);
            this.socket.emit("autenticar_token", json_param);
            // The flag lives as long as this instance, so the "autenticado" listener is added
            // once, and a later reconnect reuses it instead of stacking a second one.
            if (this.socketEvent.event_autenticado == false) {
                this.socket.on("autenticado", new Emitter.Listener() {
                    @Override
                    public void call(Object... os) {
                        try {
                            ServiceRedis serviceRedis = new ServiceRedis();
                            log_console("---== ACESSO AUTORIZADO ==---");
                            // Print listeners go on first, then TEF listeners, then the heartbeat;
                            // the disconnect handler removes them, so each login adds exactly one
                            // of each.
                            impressora_spool_list();
                            impressora_spool();
                            tef_stone();
                            tef_getcard();
                            emit_systembridge_alive();

                            // A failure to send the info is only logged, so the TEF status resend
                            // below still runs.
                            try {
                                serviceRedis.enviar_systembridge_info();
                            } catch (Exception ex) {
                                Logger.getLogger(SocketIOv051.class.getName()).log(Level.SEVERE, null, ex);
                            }

                            // Re-sends the locally held TEF flags after every login, so the
                            // server state matches them after a reconnect.
                            check_tef_stone_status();
                            check_tef_getcard_status();
                        } catch (Exception ex) {
                            Logger.getLogger(SocketIOv051.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }

                });

                // Set right after registering, so a second "conectado" before any reply still adds
                // no duplicate listener.
                this.socketEvent.event_autenticado = true;
            }
        } catch (JSONException ex) {
            Logger.getLogger(SocketIOv051.class.getName()).log(Level.SEVERE, null, ex);
        } catch (Exception e) {
            // Non-JSON failures, including the missing token, reach the user as a Swing dialog.
            javax.swing.JOptionPane.showMessageDialog(null, e.getMessage(), "Autenticação do Token", javax.swing.JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Handles a single pushed command: args[0] must be a JSON string with an "arr_dados" object.
     * No hash is checked or cached here, and no spool delete is sent.
     */
    private void impressora_spool() {
        this.socket.on("impressora_spool", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                try {
                    //=== INICIO CLASSES
                    ServiceImpressoraNew serviceImpressoraNew = new ServiceImpressoraNew();
                    //=== FIM CLASSES
                    JSONObject jsonRetorno = new JSONObject((String) args[0]);
                    // A payload without "arr_dados" throws and is only logged.
                    JSONObject jsonArrDados = jsonRetorno.getJSONObject("arr_dados");
                    if (jsonArrDados.has("impressora")) {
                        log_console("---== RECEBEMOS COMANDO DE IMPRESSAO ==---");
                        serviceImpressoraNew.proc_retorno_retaguarda(jsonArrDados.getJSONArray("impressora"));
                    }
                } catch (Exception ex) {
                    Logger.getLogger(SocketIOv051.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        });
    }

    /**
     * Handles the whole spool backlog. args[0] must already be a JSONArray, unlike the
     * single-command event, which sends a string.
     */
    private void impressora_spool_list() {
        log_console("---== INICIANDO IMPRESSORA SPOOL ==---");
        this.socket.on("impressora_spool_list", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                try {
                    log_console("---== LISTA DE COMANDOS DE IMPRESSAO RECEBIDA ==---");
                    //=== INICIO CLASSES
                    ServiceImpressoraNew serviceImpressoraNew = new ServiceImpressoraNew();
                    //=== FIM CLASSES
                    JSONArray jsonRetorno = (JSONArray) args[0];
                    // An exception on any item leaves the try block, so the items after it in the
                    // list are not processed.
                    log_console("---== INICIANDO PROCESSAMENTO DE LISTA (" + jsonRetorno.length() + " itens) ==---");
                    for (int i = 0; i < jsonRetorno.length(); i++) {
                        //=== INICIO: Leitura do JSON                    
                        JSONObject jsonArrDados = jsonRetorno.getJSONObject(i).getJSONObject("arr_dados");
                        // Each item needs both "arr_dados" and "hash"; items whose data has no
                        // "impressora" key are skipped without a reply.
                        String hash = jsonRetorno.getJSONObject(i).getString("hash");
                        //=== FIM: Leitura do JSON
                        log_console("---== VALIDANDO COMANDO " + hash + " ==---");
                        if (jsonArrDados.has("impressora")) {
                            // The hash is cached only once this systembridge printed it, so a
                            // command left in the spool for another systembridge is never deleted.
                            if (!cacheComando.containsKey(hash)) {
                                // Validar o comando de impressao
                                log_console("---== COMANDO " + hash + " VALIDO. INICIANDO PROCESSAMENTO ==---");
                                // A true return means it was printed here: the hash is cached and
                                // the server is asked to delete it. On false the command stays in
                                // the spool.
                                if (serviceImpressoraNew.proc_retorno_retaguarda(jsonArrDados.getJSONArray("impressora"))) {
                                    // With the 10000 limit, the 10001st distinct hash stored
                                    // evicts the oldest one; an evicted hash seen again would be
                                    // printed again.
                                    cacheComando.put(hash, 1);
                                    log_console("---== PROCESSAMENTO FINALIZADO. EXCLUINDO COMANDO DE IMPRESSAO " + hash + " ==---");
                                    JSONObject resposta = new JSONObject();
                                    resposta.put("hash", hash);
                                    socket.emit("impressora_spool_excluir", resposta);
                                } else {
                                    log_console("---== COMANDO DE IMPRESSAO " + hash + " PERTENCE A OUTRO SYSTEMBRIDGE E NAO SERA EXCLUIDO =---");
                                }
                            } else {
                                // Excluir comando de spool, pois já foi processado
                                log_console("---== COMANDO DE IMPRESSAO " + hash + " JA FOI PROCESSANDO. EXCLUINDO =---");
                                // A hash already cached was printed earlier, so only the delete
                                // request is sent again.
                                JSONObject resposta = new JSONObject();
                                resposta.put("hash", hash);
                                socket.emit("impressora_spool_excluir", resposta);
                            }
                        }
                    }
                } catch (Exception ex) {
                    Logger.getLogger(SocketIOv051.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        });
    }

    /**
     * Emits only on a false-to-true change, so repeated calls send a single "on" event; the flag
     * is kept locally for resending after a login.
     */
    public void tef_stone_on() {
        if (!this.socketEvent.event_tef_stone) {
            this.socket.emit("tef_stone_on");
            this.socketEvent.event_tef_stone = true;
            log_console("---== TEF STONE: HABILITADO ==---");
        }
    }

    /**
     * Mirror of the enable method: emits only when the flag was true, then clears it.
     */
    public void tef_stone_off() {
        if (this.socketEvent.event_tef_stone) {
            this.socket.emit("tef_stone_off");
            this.socketEvent.event_tef_stone = false;
            log_console("---== TEF STONE: DESABILITADO ==---");
        }
    }

    /**
     * Unlike the toggles, this emits whatever the flag holds, even without a change, so the
     * server's copy is restored after each login.
     */
    private void check_tef_stone_status() {
        if (this.socketEvent.event_tef_stone) {
            this.socket.emit("tef_stone_on");
        } else if (!this.socketEvent.event_tef_stone) {
            this.socket.emit("tef_stone_off");
        }
    }

    /**
     * Same change-only pattern as the first TEF toggle, applied to the second integration's flag.
     */
    public void tef_getcard_on() {
        if (!this.socketEvent.event_tef_getcard) {
            this.socket.emit("tef_getcard_on");
            this.socketEvent.event_tef_getcard = true;
            log_console("---== GETCARD: HABILITADO ==---");
        }
    }

    /**
     * Emits the "off" event only when the flag was set.
     */
    public void tef_getcard_off() {
        if (this.socketEvent.event_tef_getcard) {
            this.socket.emit("tef_getcard_off");
            this.socketEvent.event_tef_getcard = false;
            log_console("---== GETCARD: DESABILITADO ==---");
        }
    }

    /**
     * Re-emits the current state of the second flag unconditionally.
     */
    private void check_tef_getcard_status() {
        if (this.socketEvent.event_tef_getcard) {
            this.socket.emit("tef_getcard_on");
        } else if (!this.socketEvent.event_tef_getcard) {
            this.socket.emit("tef_getcard_off");
        }
    }

    /**
     * Both listeners here run the same steps, so the request content, not the event, decides
     * between sale and cancellation.
     */
    private void tef_stone() {
        this.socket.on("tef_stone", new Emitter.Listener() {

            @Override
            public void call(Object... args) {
                try {
                    log_console("---== TEF STONE ==---");
                    //=== INICIO CLASSES
                    ServiceGerenciadorTEF serviceGerenciadorTEF = new ServiceGerenciadorTEF();
                    ServicePool servicePool = new ServicePool();
                    Gson gson = new Gson();
                    //=== FIM CLASSES
                    //=== INICIO: Leitura do JSON                    
                    String jsonRequest = (String) args[0];
                    // args[0] must be a JSON string; Gson maps it onto TransacaoTef, and a
                    // non-string payload fails the cast and is only logged.
                    TransacaoTef transacaoTef = gson.fromJson(jsonRequest, TransacaoTef.class);
                    //=== FIM: Leitura do JSON

                    serviceGerenciadorTEF.setServiceTefStone(serviceTefStone);
                    // A fresh manager is built per event and given the shared service instance.
                    // Its response goes back through a new ServicePool rather than this socket.
                    TransacaoTefResponse transacaoTefResponse = serviceGerenciadorTEF.proc_transacao_tef(transacaoTef);
                    servicePool.enviar_retorno_transacao_tef(transacaoTefResponse);
                } catch (Exception ex) {
                    Logger.getLogger(SocketIOv051.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        });

        // The cancellation event is parsed, processed and answered exactly as the transaction
        // event above.
        this.socket.on("tef_stone_cancelamento", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                try {
                    log_console("---== TEF STONE [CANCELAMENTO] ==---");
                    //=== INICIO CLASSES
                    ServiceGerenciadorTEF serviceGerenciadorTEF = new ServiceGerenciadorTEF();
                    ServicePool servicePool = new ServicePool();
                    Gson gson = new Gson();
                    //=== FIM CLASSES
                    //=== INICIO: Leitura do JSON                    
                    String jsonRequest = (String) args[0];
                    TransacaoTef transacaoTef = gson.fromJson(jsonRequest, TransacaoTef.class);
                    //=== FIM: Leitura do JSON

                    serviceGerenciadorTEF.setServiceTefStone(serviceTefStone);
                    TransacaoTefResponse transacaoTefResponse = serviceGerenciadorTEF.proc_transacao_tef(transacaoTef);
                    servicePool.enviar_retorno_transacao_tef(transacaoTefResponse);
                } catch (Exception ex) {
                    Logger.getLogger(SocketIOv051.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        });
    }
    
    /**
     * Same flow as the first TEF listeners, but the service is also handed to ServicePool before
     * the response is sent.
     */
    private void tef_getcard() {
        this.socket.on("tef_getcard", new Emitter.Listener() {

            @Override
            public void call(Object... args) {
                try {                    
                    //=== INICIO CLASSES
                    ServiceGerenciadorTEF serviceGerenciadorTEF = new ServiceGerenciadorTEF();
                    ServicePool servicePool = new ServicePool();
                    Gson gson = new Gson();
                    //=== FIM CLASSES
                    //=== INICIO: Leitura do JSON                    
                    String jsonRequest = (String) args[0];
                    TransacaoTef transacaoTef = gson.fromJson(jsonRequest, TransacaoTef.class);
                    //=== FIM: Leitura do JSON

                    servicePool.setServiceTefGetcard(serviceTefGetcard);
                    // The manager receives this integration's service only; its other service
                    // field is not set here.
                    serviceGerenciadorTEF.setServiceGetcard(serviceTefGetcard);
                    TransacaoTefResponse transacaoTefResponse = serviceGerenciadorTEF.proc_transacao_tef(transacaoTef);
                    servicePool.enviar_retorno_transacao_tef(transacaoTefResponse);
                } catch (Exception ex) {
                    Logger.getLogger(SocketIOv051.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        });
    }

    private void createSocket(String protocolo, String url) {
        try {
            IO.Options opts = new IO.Options();

            // Two separate contexts are built: one becomes the library-wide default and one goes
            // into these options.
            IO.setDefaultSSLContext(createSSLContext());
            opts.sslContext = createSSLContext();
            // forceNew false lets the library reuse a manager for the same host; with reconnection
            // on it reconnects by itself, raising "conectado" and so authentication again.
            opts.forceNew = false;
            opts.reconnection = true;

            // Exact string comparison, so the protocol must include the "://" suffix.
            if (protocolo.equals("http://")) {
                if (url.equals("intranet.vendor.example")) {
                    System.out.println("Endpoint Socket: " + endpoint_qa_intranet);
                    this.socket = IO.socket(endpoint_qa_intranet, opts);
                } else if (url.equals("client2.vendor.example")) {
                    System.out.println("Endpoint Socket: " + endpoint_michelle_2);
                    this.socket = IO.socket(endpoint_michelle_2, opts);
                } else {
                    System.out.println("Endpoint Socket: " + endpoint_qa);
                    this.socket = IO.socket(endpoint_qa, opts);
                }
            } else if (protocolo.equals("https://")) {
                System.out.println("Endpoint Socket: " + endpoint_prod);
                this.socket = IO.socket(endpoint_prod, opts);
            } else {
                // Only a message is printed here; no exception is thrown to the caller.
                System.out.println("Não foi possível obter o Protocolo definido no momento do Login!");
            }
        } catch (GeneralSecurityException ex) {
            Logger.getLogger(SocketIOv051.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(SocketIOv051.class.getName()).log(Level.SEVERE, null, ex);
        } catch (URISyntaxException ex) {
            Logger.getLogger(SocketIOv051.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Only connection-level listeners go here. Feature listeners are added after authentication
     * and removed on disconnect.
     */
    private void prepareSocket() {
        // Left empty: authentication waits for the server's own "conectado" event, not this
        // client-side connect.
        this.socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... os) {
            }
        });
        // Errors from authentication are logged here; the token-missing case is already shown as a
        // dialog inside autenticar_token.
        this.socket.on("conectado", new Emitter.Listener() {
            @Override
            public void call(Object... os) {
                try {
                    autenticar_token();
                } catch (Exception ex) {
                    Logger.getLogger(SocketIOv051.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        });
        // A refused token closes the connection, which then runs the disconnect handler below.
        this.socket.on("negado", new Emitter.Listener() {
            @Override
            public void call(Object... os) {
                log_console("---== ACESSO NEGADO ==---");
                socket.disconnect();
            }
        });
        // The "conectado", "negado" and "autenticado" listeners stay registered, so a reconnect
        // can authenticate again.
        this.socket.on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                log_console("---== DESCONECTADO ==---");
                // Removing these by event name drops every listener for them, so the next
                // "autenticado" re-adds one copy of each.
                socket.off("impressora_spool_list");
                socket.off("impressora_spool");                
                socket.off("tef_stone");
                socket.off("tef_stone_cancelamento");
                socket.off("tef_getcard");
                // The heartbeat stops with the connection; the next login starts it again.
                systembridge_alive_timer.cancel();
            }
        });
    }

    /**
     * Registers BouncyCastle at position 1 on each call, then builds the context.
     */
    private SSLContext createSSLContext() throws GeneralSecurityException, IOException {
        // Position 1 gives this provider the highest priority for every later JCA lookup in the
        // JVM.
        java.security.Security.insertProviderAt(new org.bouncycastle.jce.provider.BouncyCastleProvider(), 1);
        try {
            SSLContext sc = SSLContext.getInstance("SSL");
            // Null key and trust managers make init use the defaults of the installed providers.
            sc.init(null, null, new java.security.SecureRandom());
            return sc;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        // Reached only when getInstance or init fails; the caller receives null.
        return null;
    }

    /**
     * Prefixes every console line with the timestamp from ServiceUtil.
     */
    private void log_console(String str) {
        System.out.println("[" + ServiceUtil.getCurrentDateTime() + "]: " + str);
    }

    /**
     * Sends msg as-is over this socket, with no state or connection check.
     */
    public void sendTefMsg(String msg) {
        this.socket.emit("tef_stone_msg", msg);
    }

    /**
     * Exposes the shared socket; callers that emit on it bypass the flag bookkeeping above.
     */
    public Socket getSocket() {
        return this.socket;
    }

    /**
     * Called on each login. Cancelling a Timer stops its thread, and a cancelled Timer cannot
     * schedule again, so a new one must be built.
     */
    public void emit_systembridge_alive() throws Exception {
        try {
            // The first heartbeat fires immediately, then every 60000 ms (60 s). A new timer
            // replaces the previous login's, so only one heartbeat runs.
            this.systembridge_alive_timer.cancel();
            this.systembridge_alive_timer = new Timer();
            this.systembridge_alive_timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    socket.emit("systembridge_alive");
                }
            }, 0, 60000);
        } catch (Exception e) {
            // Only the message is kept, so the original exception type and stack trace are lost.
            throw new Exception(e.getMessage());
        }
    }

    /**
     * Keeps insertion order, so the eldest entry is the hash stored first, not the one used
     * longest ago.
     */
    private static LinkedHashMap<String, Integer> createCacheMap() {
        return new LinkedHashMap<String, Integer>(CACHE_COMANDO_MAX_SIZE) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Integer> eldest) {
                // Checked after each put: at 10001 entries it returns true and the first stored
                // hash is removed, keeping the size at 10000.
                return size() > CACHE_COMANDO_MAX_SIZE;
            }
        };
    }
}
