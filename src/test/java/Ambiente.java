import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.fppt.jedismock.RedisServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import main.Main;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Starts, once per test JVM, jedis-mock, the stand-ins and the program (main.Main) against them;
 * what the program prints is kept in saida.
 */
class Ambiente {

    static final ByteArrayOutputStream saida = new ByteArrayOutputStream();
    static ServidorSystembridge servidor;
    static RedisServer redis;

    static synchronized void iniciar() throws Exception {
        if (servidor == null) {
            PrintStream console = System.out;
            System.setOut(new PrintStream(new OutputStream() {
                @Override
                public void write(int b) {
                    console.write(b);
                    saida.write(b);
                }
            }, true));
            redis = RedisServer.newRedisServer().start();
            System.setProperty("redis.port", String.valueOf(redis.getBindPort()));
            new ServidorTef(8090);
            servidor = new ServidorSystembridge(8000, "token-de-teste");
            Main.main(new String[0]);
            aguardar(() -> !recebidos("systembridge_alive", 0).isEmpty());
        }
    }

    static void aguardar(BooleanSupplier condicao) throws InterruptedException {
        for (int i = 0; i < 150 && !condicao.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condicao.getAsBoolean());
    }

    /** The events of that name received since the given position, each as "EVENT JSON". */
    static List<String> recebidos(String evento, int desde) {
        return ServidorSystembridge.recebidos.stream().skip(desde).filter(linha -> linha.split(" ")[0].equals(evento)).collect(Collectors.toList());
    }

    /** Sends the line to the program and waits until that many events of the name came back. */
    static List<String> enviar(String linha, String eventoDeVolta, int quantos) throws Exception {
        int desde = ServidorSystembridge.recebidos.size();
        servidor.enviar(linha);
        aguardar(() -> recebidos(eventoDeVolta, desde).size() >= quantos);
        return recebidos(eventoDeVolta, desde);
    }

    static JsonNode json(String linha) throws Exception {
        return new ObjectMapper().readTree(linha.substring(linha.indexOf(' ') + 1));
    }
}
