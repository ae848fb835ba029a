/*
 * Stand-in for the back office's systembridge server, which is not part of this project: a
 * Socket.IO server over TLS (stubs/keystore.jks), namespace /systembridge. It sends "conectado" on
 * connect, answers autenticar_token with "autenticado" for its token and "negado" for any other,
 * prints every event it receives, and sends each input line "EVENT JSON" to the clients: a JSON
 * array as an array, anything else as a string. stubs/run starts it with the TEF stand-in; tests
 * start it in-process.
 */
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIONamespace;
import com.corundumstudio.socketio.SocketIOServer;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

public class ServidorSystembridge {

    static final String[] EVENTOS = {"autenticar_token", "tef_stone_on", "tef_stone_off", "tef_getcard_on", "tef_getcard_off",
        "systembridge_alive", "impressora_spool_excluir", "retorno_transacao_tef", "tef_stone_msg"};
    static final ObjectMapper JSON = new ObjectMapper();
    /** Each received event, as it was printed. */
    public static final List<String> recebidos = new CopyOnWriteArrayList<>();
    final SocketIOServer servidor;
    final SocketIONamespace systembridge;

    public ServidorSystembridge(int porta, String token) throws FileNotFoundException {
        Configuration configuracao = new Configuration();
        configuracao.setHostname("localhost");
        configuracao.setPort(porta);
        configuracao.setKeyStore(new FileInputStream("stubs/keystore.jks"));
        configuracao.setKeyStorePassword("systembridge");
        // Starts again on its port at once, while closed connections are still in TIME_WAIT.
        configuracao.getSocketConfig().setReuseAddress(true);
        servidor = new SocketIOServer(configuracao);
        systembridge = servidor.addNamespace("/systembridge");
        systembridge.addConnectListener(cliente -> cliente.sendEvent("conectado"));
        for (String evento : EVENTOS) {
            systembridge.addEventListener(evento, Object.class, (cliente, dados, ack) -> {
                String linha = dados == null ? evento : evento + " " + JSON.writeValueAsString(dados);
                System.out.println(linha);
                recebidos.add(linha);
                if (evento.equals("autenticar_token")) {
                    cliente.sendEvent(token.equals(((Map<?, ?>) dados).get("token")) ? "autenticado" : "negado");
                }
            });
        }
        servidor.start();
    }

    public void enviar(String linha) throws IOException {
        String[] partes = linha.trim().split(" ", 2);
        if (partes.length == 1) {
            systembridge.getBroadcastOperations().sendEvent(partes[0]);
        } else {
            systembridge.getBroadcastOperations().sendEvent(partes[0], partes[1].startsWith("[") ? JSON.readTree(partes[1]) : partes[1]);
        }
    }

    public void parar() {
        servidor.stop();
    }

    /** Arguments: [port], 8000 by default. The token and the TEF url come from systembridge.properties. */
    public static void main(String[] args) throws Exception {
        Properties configuracoes = new Properties();
        configuracoes.load(new FileInputStream("systembridge.properties"));
        new ServidorTef(new URL(configuracoes.getProperty("tef_stone.url")).getPort());
        ServidorSystembridge servidor = new ServidorSystembridge(args.length > 0 ? Integer.parseInt(args[0]) : 8000, configuracoes.getProperty("token"));
        BufferedReader entrada = new BufferedReader(new InputStreamReader(System.in));
        for (String linha; (linha = entrada.readLine()) != null;) {
            if (!linha.isBlank()) {
                servidor.enviar(linha);
            }
        }
    }
}
