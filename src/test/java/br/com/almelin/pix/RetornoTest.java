/*
 * Tests App's payment-return query, driven by command-line arguments. Two dates request a period,
 * a third argument picks a config, and a fourth picks a matricula. Each assertion checks the text
 * the local PIX service echoes back.
 */
package br.com.almelin.pix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class RetornoTest {

    @Test
    void matriculaSemPixPendente() throws Exception {
        Ambiente.preparar();
        assertTrue(Ambiente.saidaDoApp("2026-01-01", "2026-01-31", "1", "999").contains("Nenhum pix para verificação."));
    }

    @Test
    void matriculaEnviaOsTxidsPendentesNumaChamada() throws Exception {
        // Only charges with situacao 'N' are sent, so 7003 is left out. Each history row becomes a
        // txid made of id followed by ordem: 7002 with ordem 2 gives 70022.
        Ambiente.preparar("INSERT INTO regpag (id_cobranca, matricula, situacao, config_pix) VALUES (7001, 500, 'N', 1), (7002, 500, 'N', 1), (7003, 500, 'S', 1)",
                "INSERT INTO pix_transacoes_anteriores (id_cobranca, ordem) VALUES (7001, 1), (7002, 1), (7002, 2), (7003, 1)");
        String saida = Ambiente.saidaDoApp("2026-01-01", "2026-01-31", "1", "500");
        assertTrue(saida.contains("Retorno regra 341 config 1 de 2026-01-01 a 2026-01-31 txids 70011|70021|70022"), saida);
    }

    @Test
    void retornoPorPeriodo() throws Exception {
        Ambiente.preparar();
        assertTrue(Ambiente.saidaDoApp("2026-01-01", "2026-01-31").contains("Retorno de 2026-01-01 a 2026-01-31"));
    }

    @Test
    void retornoPorConfigDivideOPeriodoNoFimDoMes() throws Exception {
        Ambiente.preparar();
        // A period that crosses a month end is split into one call per month. 2026-01-20 to
        // 2026-02-10 becomes January 20–31 plus February 1–10.
        String saida = Ambiente.saidaDoApp("2026-01-20", "2026-02-10", "1");
        assertTrue(saida.contains("Retorno regra 341 config 1 de 2026-01-20 a 2026-01-31\n"), saida);
        assertTrue(saida.contains("Retorno regra 341 config 1 de 2026-02-01 a 2026-02-10\n"), saida);

        // um ano inteiro: uma chamada por mes, inclusive os do meio
        saida = Ambiente.saidaDoApp("2025-01-20", "2026-01-10", "1");
        // 2025-01-20 to 2026-01-10 touches 13 months, counted by the RETORNO PIX headings. The
        // split count minus one equals the number of occurrences.
        assertEquals(13, saida.split("RETORNO PIX").length - 1, saida);
        assertTrue(saida.contains("de 2025-02-01 a 2025-02-28\n") && saida.contains("de 2026-01-01 a 2026-01-10\n"), saida);

        saida = Ambiente.saidaDoApp("2026-02-01", "2026-02-10", "1");
        // A period inside a single month makes one call and must not reach back to January 31.
        assertEquals(1, saida.split("RETORNO PIX").length - 1, saida);
        assertFalse(saida.contains("2026-01-31"), saida);
    }
}
