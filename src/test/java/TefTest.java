/*
 * Sends TEF transactions as socket events and checks the retorno_transacao_tef the program emits
 * back. It also checks the Stone message event, the Getcard confirmation and the manager's error
 * when no TEF is set.
 */
import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

import model.api.TransacaoTef;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import service.ServiceGerenciadorTEF;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

class TefTest {

    @BeforeAll
    static void iniciar() throws Exception {
        Ambiente.iniciar();
    }

    /**
     * Returns the first result emitted after the line is sent, parsed as JSON.
     */
    static JsonNode retorno(String linha) throws Exception {
        return Ambiente.json(Ambiente.enviar(linha, "retorno_transacao_tef", 1).get(0));
    }

    @Test
    void stoneVendaECancelamento() throws Exception {
        int desde = ServidorSystembridge.recebidos.size();
        JsonNode venda = retorno("tef_stone {\"id_transacao\":\"71\",\"operacao\":\"venda\",\"valor\":25.9}");
        assertEquals("71", venda.get("id_transacao").asText());
        assertEquals("APROVADA", venda.get("status").asText());
        assertFalse(venda.get("codigo_autorizacao").asText().isEmpty());
        // Stone forwards the acquirer's mensagem as a tef_stone_msg event, which carries a JSON
        // string.
        assertEquals(List.of("tef_stone_msg \"TRANSACAO APROVADA\""), Ambiente.recebidos("tef_stone_msg", desde));
        String cancelamento = "tef_stone_cancelamento {\"id_transacao\":\"72\",\"operacao\":\"cancelamento\",\"nsu\":\"";
        // Cancelling the sale's own NSU is approved; NSU 1 was never approved by the TEF side, so
        // that cancel is refused.
        assertEquals("APROVADA", retorno(cancelamento + venda.get("nsu").asText() + "\"}").get("status").asText());
        assertEquals("NEGADA", retorno(cancelamento + "1\"}").get("status").asText());
    }

    @Test
    void getcardConfirmaSoAAprovada() throws Exception {
        int desde = ServidorTef.confirmacoes.size();
        // Valor 0 is refused, so no confirmation may follow; only the approved sale 92 is
        // confirmed, by its nsu.
        assertEquals("NEGADA", retorno("tef_getcard {\"id_transacao\":\"91\",\"operacao\":\"venda\",\"valor\":0}").get("status").asText());
        JsonNode venda = retorno("tef_getcard {\"id_transacao\":\"92\",\"operacao\":\"venda\",\"valor\":10}");
        assertEquals("APROVADA", venda.get("status").asText());
        // The confirmation is posted only after the result is emitted, so the test waits for it
        // separately.
        Ambiente.aguardar(() -> ServidorTef.confirmacoes.size() > desde);
        assertEquals(List.of("CONFIRMADA " + venda.get("nsu").asText()), ServidorTef.confirmacoes.subList(desde, ServidorTef.confirmacoes.size()));
    }

    @Test
    void gerenciadorSemTefLancaErro() {
        // A bare manager has neither service set, so it throws without contacting any TEF.
        assertThrows(Exception.class, () -> new ServiceGerenciadorTEF().proc_transacao_tef(new TransacaoTef()));
    }
}
