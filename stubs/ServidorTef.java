/*
 * Stand-in for the Stone and Getcard TEF, card terminals that are not part of this project: an
 * HTTP server that takes a transaction as JSON on any path. A sale with valor > 0 is APROVADA with
 * a new NSU and an authorization code made from the request, valor <= 0 is NEGADA; a cancel is
 * APROVADA only for an NSU it approved. A path ending in /confirmar records and prints the
 * confirmation.
 */
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class ServidorTef {

    /** Each confirmation, as it was printed. */
    public static final List<String> confirmacoes = new CopyOnWriteArrayList<>();
    final Set<String> aprovadas = ConcurrentHashMap.newKeySet();
    final AtomicInteger ultimoNsu = new AtomicInteger(1000);

    public ServidorTef(int porta) throws IOException {
        ObjectMapper json = new ObjectMapper();
        HttpServer servidor = HttpServer.create(new InetSocketAddress("localhost", porta), 0);
        servidor.createContext("/", troca -> {
            JsonNode pedido = json.readTree(troca.getRequestBody());
            JsonNode resposta = pedido;
            if (troca.getRequestURI().getPath().endsWith("/confirmar")) {
                String linha = "CONFIRMADA " + pedido.path("nsu").asText();
                System.out.println(linha);
                confirmacoes.add(linha);
            } else {
                boolean venda = !pedido.path("operacao").asText().equals("cancelamento");
                boolean aprovada = venda ? pedido.path("valor").asDouble() > 0 : aprovadas.remove(pedido.path("nsu").asText());
                ObjectNode retorno = json.createObjectNode().put("id_transacao", pedido.path("id_transacao").asText())
                        .put("status", aprovada ? "APROVADA" : "NEGADA")
                        .put("mensagem", aprovada ? "TRANSACAO APROVADA" : "TRANSACAO NEGADA");
                if (aprovada) {
                    String nsu = String.valueOf(ultimoNsu.incrementAndGet());
                    if (venda) {
                        aprovadas.add(nsu);
                    }
                    retorno.put("nsu", nsu).put("codigo_autorizacao", String.format("%06X", (pedido.toString() + nsu).hashCode() & 0xFFFFFF));
                }
                resposta = retorno;
            }
            byte[] corpo = json.writeValueAsBytes(resposta);
            troca.sendResponseHeaders(200, corpo.length);
            troca.getResponseBody().write(corpo);
            troca.close();
        });
        servidor.start();
    }
}
