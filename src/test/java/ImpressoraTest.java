/*
 * Drives the printing path end to end: spool lists and single commands go out as socket events,
 * and the output is read back from the file the COZINHA printer is expected to write to.
 */
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class ImpressoraTest {

    static final Path COZINHA = Paths.get("target/impressora-COZINHA.txt");

    @BeforeAll
    static void iniciar() throws Exception {
        Ambiente.iniciar();
        // Deleted once before the tests; all of them share the file.
        Files.deleteIfExists(COZINHA);
    }

    static String impresso() {
        try {
            // A file not yet created reads as empty, so aguardar can poll before the first print.
            return Files.readString(COZINHA);
        } catch (IOException ex) {
            return "";
        }
    }

    static String comando(String hash, String impressoes) {
        return "{\"hash\":\"" + hash + "\",\"arr_dados\":{\"impressora\":[" + impressoes + "]}}";
    }

    static String impressao(String impressora, String conteudo) {
        return "{\"impressora\":\"" + impressora + "\",\"conteudo\":\"" + conteudo + "\"}";
    }

    @Test
    void listaImprimeEExcluiEOMesmoHashSoEExcluido() throws Exception {
        String lista = "impressora_spool_list [" + comando("p1", impressao("COZINHA", "Pastel;")) + "," + comando("p2", impressao("COZINHA", "Caldo;")) + "]";
        List<String> excluidos = List.of("impressora_spool_excluir {\"hash\":\"p1\"}", "impressora_spool_excluir {\"hash\":\"p2\"}");
        assertEquals(excluidos, Ambiente.enviar(lista, "impressora_spool_excluir", 2));
        assertEquals(excluidos, Ambiente.enviar(lista, "impressora_spool_excluir", 2));
        // Sending the same two hashes twice yields two exclusions each time but prints them only
        // once; Avulso; is removed because comandoUnicoImprime may already have written to this
        // file.
        assertEquals("Pastel;Caldo;", impresso().replace("Avulso;", ""));
    }

    @Test
    void comandoDeOutraMaquinaOuSemImpressoraFicaNoSpool() throws Exception {
        String outraMaquina = comando("outra", impressao("COZINHA", "Meio;") + "," + impressao("BAR", "Suco;"));
        for (String sinal : List.of("s1", "s2")) {
            // Each round mixes a command naming the unmapped BAR, one with no impressora array and
            // one printable signal; only the signal's hash may come back excluded, and the second
            // round shows the others stayed.
            String lista = "impressora_spool_list [" + outraMaquina + ",{\"hash\":\"vazio\",\"arr_dados\":{}}," + comando(sinal, impressao("COZINHA", "")) + "]";
            assertEquals(List.of("impressora_spool_excluir {\"hash\":\"" + sinal + "\"}"), Ambiente.enviar(lista, "impressora_spool_excluir", 1));
        }
        // Meio; shares its command with BAR, so the whole command is skipped and none of it is
        // printed.
        assertFalse(impresso().contains("Meio;"));
    }

    @Test
    void comandoUnicoImprime() throws Exception {
        Ambiente.servidor.enviar("impressora_spool {\"arr_dados\":{\"impressora\":[" + impressao("COZINHA", "Avulso;") + "]}}");
        Ambiente.aguardar(() -> impresso().contains("Avulso;"));
    }
}
