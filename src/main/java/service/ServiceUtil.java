/*
 * Shared helpers: settings loaded once from systembridge.properties when the class loads, a
 * timestamp formatter, and a blocking JSON POST over HttpURLConnection with Gson.
 */
package service;

import com.google.gson.Gson;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServiceUtil {

    private static final Properties configuracoes = new Properties();

    static {
        // A missing or unreadable file is only logged, and configuracoes stays empty.
        try (FileInputStream arquivo = new FileInputStream("systembridge.properties")) {
            configuracoes.load(arquivo);
        } catch (IOException ex) {
            Logger.getLogger(ServiceUtil.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public static String getCurrentDateTime() {
        // SimpleDateFormat is not thread-safe, so each call builds its own formatter; HH gives a
        // 24-hour clock.
        return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date());
    }

    /**
     * A key of systembridge.properties, in the working directory. A JVM system property of the
     * same name overrides it.
     */
    public static String get_configuracao(String chave) {
        // The file's value is only the default, so a key absent from both places yields null,
        // which Main tests for.
        return System.getProperty(chave, configuracoes.getProperty(chave));
    }

    /**
     * Posts the object as JSON and reads the JSON answer into the given class.
     */
    public static <T> T post_json(String url, Object corpo, Class<T> classeRetorno) throws IOException {
        Gson gson = new Gson();
        HttpURLConnection conexao = (HttpURLConnection) new URL(url).openConnection();
        conexao.setRequestMethod("POST");
        conexao.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        conexao.setDoOutput(true);
        try (OutputStream saida = conexao.getOutputStream()) {
            saida.write(gson.toJson(corpo).getBytes(StandardCharsets.UTF_8));
        }
        // getInputStream throws an IOException for a status of 400 or above, so an error body is
        // never parsed; an empty body gives null.
        try (Reader entrada = new InputStreamReader(conexao.getInputStream(), StandardCharsets.UTF_8)) {
            return gson.fromJson(entrada, classeRetorno);
        }
    }
}
