package service;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import org.json.JSONArray;
import org.json.JSONException;

public class ServiceImpressoraNew {

    /**
     * Prints each item's conteudo on its impressora. A printer is on this machine when the settings
     * hold impressora.&lt;name&gt; = its device file. Returns false, printing nothing, when a printer is
     * not on this machine, so the command stays in the spool for another systembridge.
     */
    public boolean proc_retorno_retaguarda(JSONArray impressoes) throws JSONException, IOException {
        String[] dispositivos = new String[impressoes.length()];
        for (int i = 0; i < impressoes.length(); i++) {
            dispositivos[i] = ServiceUtil.get_configuracao("impressora." + impressoes.getJSONObject(i).getString("impressora"));
            if (dispositivos[i] == null) {
                return false;
            }
        }
        for (int i = 0; i < impressoes.length(); i++) {
            Files.write(Paths.get(dispositivos[i]), impressoes.getJSONObject(i).getString("conteudo").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        return true;
    }
}
