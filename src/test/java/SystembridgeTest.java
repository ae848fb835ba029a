/*
 * Checks the socket client's life cycle in a fixed order, because all tests share one running
 * program. The order runs through login and TEF flags, then the Redis machine record, then
 * endpoint choice from protocolo and url. After those come a refused token, flag events sent only
 * on change, and a reconnect that handles each event once and keeps a single heartbeat.
 */
import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import main.Main;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import redis.clients.jedis.Jedis;
import service.SocketIOv051;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SystembridgeTest {

    @BeforeAll
    static void iniciar() throws Exception {
        Ambiente.iniciar();
    }

    @Test
    @Order(1)
    void loginEnviaTokenEDepoisFlagsTefEHeartbeat() throws Exception {
        assertTrue(Ambiente.saida.toString().contains("Endpoint Socket: https://ws.vendor.example:8000/systembridge"));
        JsonNode login = Ambiente.json(Ambiente.recebidos("autenticar_token", 0).get(0));
        assertEquals("token-de-teste", login.get("token").asText());
        // asText gives "1" whether the id was sent as a number or as text.
        assertEquals("1", login.get("id_config_systembridge").asText());
        assertTrue(Ambiente.saida.toString().contains("---== ACESSO AUTORIZADO ==---"));
        // Once when Main turns each TEF on, once more after the login.
        Ambiente.aguardar(() -> Ambiente.recebidos("tef_stone_on", 0).size() == 2 && Ambiente.recebidos("tef_getcard_on", 0).size() == 2);
        assertFalse(Ambiente.recebidos("systembridge_alive", 0).isEmpty());
    }

    @Test
    @Order(2)
    void infoDaMaquinaGravadaNoRedis() throws Exception {
        try (Jedis jedis = new Jedis("localhost", Ambiente.redis.getBindPort())) {
            Map<String, String> info = jedis.hgetAll("systembridge:1");
            // The record must equal the hostname command's output, compared here with
            // /etc/hostname, so this test assumes a Linux host.
            assertEquals(Files.readString(Paths.get("/etc/hostname")).trim(), info.get("hostname"));
            assertTrue(info.get("sistema_operacional").startsWith(System.getProperty("os.name")));
            assertTrue(info.get("data_hora").matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d"));
        }
    }

    @Test
    @Order(3)
    void endpointPorProtocoloEUrl() throws Exception {
        // Each new SocketIOv051 prints the endpoint chosen for the protocolo and url system
        // properties, which override the file's values.
        try {
            System.setProperty("protocolo", "http://");
            System.setProperty("url", "intranet.vendor.example");
            new SocketIOv051();
            System.setProperty("url", "client2.vendor.example");
            new SocketIOv051();
            System.setProperty("protocolo", "ftp://");
            // An unknown protocolo makes the constructor print the error below and then throw a
            // NullPointerException.
            assertThrows(NullPointerException.class, SocketIOv051::new);
        } finally {
            // Cleared in finally so the shared program and later tests read the file's values
            // again.
            System.clearProperty("protocolo");
            System.clearProperty("url");
        }
        String saida = Ambiente.saida.toString();
        assertTrue(saida.contains("Endpoint Socket: https://nodeqa.vendor.example:8000/systembridge"));
        assertTrue(saida.contains("Endpoint Socket: https://ws.vendor.example:8001/systembridge"));
        assertTrue(saida.contains("Não foi possível obter o Protocolo definido no momento do Login!"));
    }

    @Test
    @Order(4)
    void tokenErradoENegadoEFechaOSocket() throws Exception {
        SocketIOv051 outro;
        try {
            System.setProperty("protocolo", "http://");
            System.setProperty("url", "outro.example");
            outro = new SocketIOv051().set_token("errado");
        } finally {
            System.clearProperty("protocolo");
            System.clearProperty("url");
        }
        assertTrue(Ambiente.saida.toString().contains("Endpoint Socket: https://nodeqaext.vendor.example:8000/systembridge"));
        // A second client logs in with a wrong token; it must print ACESSO NEGADO and then drop
        // its own connection.
        outro.conectar();
        Ambiente.aguardar(() -> Ambiente.saida.toString().contains("---== ACESSO NEGADO ==---") && !outro.getSocket().connected());
    }

    @Test
    @Order(5)
    void flagsTefSoSaoEnviadasQuandoMudam() throws Exception {
        // Taken before the calls, so only the events they cause are counted.
        int desde = ServidorSystembridge.recebidos.size();
        for (int i = 0; i < 2; i++) {
            // Stone is already on and Getcard is on from the first test, so only the first
            // tef_getcard_off and the first later tef_getcard_on change a flag; that gives the
            // expected counts 0, 1 and 1.
            Main.socketIO.tef_stone_on();
            Main.socketIO.tef_getcard_off();
        }
        for (int i = 0; i < 2; i++) {
            Main.socketIO.tef_getcard_on();
        }
        Ambiente.aguardar(() -> Ambiente.recebidos("tef_getcard_on", desde).size() == 1);
        assertEquals(0, Ambiente.recebidos("tef_stone_on", desde).size());
        assertEquals(1, Ambiente.recebidos("tef_getcard_off", desde).size());
    }

    @Test
    @Order(6)
    void reconectaSemRedisETrataCadaEventoUmaVez() throws Exception {
        // Stopping the server disconnects the client, which must reconnect by itself once a new
        // server listens on the same port.
        Ambiente.servidor.parar();
        Ambiente.aguardar(() -> !Main.socketIO.getSocket().connected());
        int desde = ServidorSystembridge.recebidos.size();
        // Port 1 makes the Redis write fail during the new login; the reconnect must still finish
        // and send both flags once.
        System.setProperty("redis.port", "1");
        try {
            Ambiente.servidor = new ServidorSystembridge(8000, "token-de-teste");
            Ambiente.aguardar(() -> Ambiente.recebidos("tef_getcard_on", desde).size() == 1);
        } finally {
            System.setProperty("redis.port", String.valueOf(Ambiente.redis.getBindPort()));
        }
        long reconectado = System.currentTimeMillis();
        assertEquals(1, Ambiente.recebidos("tef_stone_on", desde).size());
        // After a reconnect, each incoming event must be handled once; a listener attached again
        // for each login would produce two exclusions or two TEF results.
        Ambiente.enviar("impressora_spool_list [{\"hash\":\"reconexao\",\"arr_dados\":{\"impressora\":[{\"impressora\":\"COZINHA\",\"conteudo\":\"Reconexao\"}]}}]",
                "impressora_spool_excluir", 1);
        Ambiente.enviar("tef_stone {\"id_transacao\":\"reconexao\",\"operacao\":\"venda\",\"valor\":1}", "retorno_transacao_tef", 1);
        // Leaves time for any second handling to arrive before counting.
        Thread.sleep(1000);
        assertEquals(1, Ambiente.recebidos("impressora_spool_excluir", desde).size());
        assertEquals(1, Ambiente.recebidos("retorno_transacao_tef", desde).size());
        // The first login's heartbeat stopped with the disconnect: within a minute of the new
        // login only its own first heartbeat comes.
        Thread.sleep(reconectado + 57_000 - System.currentTimeMillis());
        assertEquals(1, Ambiente.recebidos("systembridge_alive", desde).size());
    }
}
