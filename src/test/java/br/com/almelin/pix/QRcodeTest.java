/*
 * End-to-end tests of QR code generation. Each test seeds regpag, pix_transacoes and related
 * tables, runs App against the local PIX service, and checks database columns, bitmap files, the
 * control file and console output. One case runs App in a separate process because App ends the
 * JVM.
 */
package br.com.almelin.pix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.List;
import java.util.Scanner;

import org.junit.jupiter.api.Test;

class QRcodeTest {

    private static final String COBRANCA = "INSERT INTO regpag (id_cobranca, descricao, responsavel, cpf_responsavel, valor_a_pagar, valor_pix, vencimento, data_valid_id, config_pix, pix) VALUES ";

    @Test
    void geraOsPixDasCobrancasPendentes() throws Exception {
        // The five charges each take a different path. 8001 is new with a valid CPF. 8002 has an
        // invalid CPF. 8003 has an old code plus a location in pix_transacoes. 8004 uses config 2
        // with a stored URL. 8005 uses config 3 and has a stored code but no location.
        Ambiente.preparar(COBRANCA
                + "(8001, 'Mensalidade 01/2027', 'Maria da Silva', '529.982.247-25', 12.50, 0, '2027-01-10', '2027-02-09', 1, ''),"
                + "(8002, 'Mensalidade 01/2027', 'Joao Souza', '123.456.789-00', 30.00, 0, '2027-01-10', '2027-02-09', 1, ''),"
                + "(8003, 'Mensalidade 12/2026', 'Ana Lima', '111.444.777-35', 20.00, 20, '2026-12-01', '2027-01-31', 1, 'codigo-antigo'),"
                + "(8004, 'Mensalidade 01/2027', 'Carlos Souza', '111.444.777-35', 50.00, 50, '2027-01-10', '2027-02-09', 2, 'qrcodepix.bb.com.br/pix/v2/abc'),"
                + "(8005, 'Mensalidade 01/2027', 'Pedro Alves', '111.444.777-35', 40.00, 40, '2027-01-10', '2027-02-09', 3, 'codigo-sicredi')",
                "INSERT INTO confpix VALUES (3, 748, 'ESCOLA SICREDI')",
                "INSERT INTO pix_transacoes VALUES (8001, '', '', 0), (8002, '', '', 0), (8003, 'M', 'pix.servico.local/v2/cobv/80031', 20), (8004, '', '', 0), (8005, '', '', 40)",
                "INSERT INTO pix_transacoes_anteriores (id_cobranca, ordem) VALUES (8001, 1)");

        String saida = Ambiente.saidaDoApp();

        String codigo = Ambiente.consultar("SELECT pix FROM regpag WHERE id_cobranca=8001");
        // Passing the App output as the failure message shows what App printed whenever an
        // assertion fails.
        assertTrue(codigo.startsWith("000201"), saida);
        // A newly generated code must store valor_a_pagar as valor_pix, formatted with two
        // decimals, in both tables.
        assertEquals("12.50", Ambiente.consultar("SELECT valor_pix FROM regpag WHERE id_cobranca=8001"));
        assertEquals("12.50", Ambiente.consultar("SELECT valor_pix FROM pix_transacoes WHERE id_cobranca=8001"));
        assertEquals(Ambiente.consultar("SELECT local_pix FROM regpag WHERE id_cobranca=8001"),
                Ambiente.consultar("SELECT location FROM pix_transacoes WHERE id_cobranca=8001"));
        // The history row seeded with ordem 1 must receive the same code that was written to
        // regpag.
        assertEquals(codigo, Ambiente.consultar("SELECT pix FROM pix_transacoes_anteriores WHERE id_cobranca=8001 AND ordem=1"));
        assertTrue(new File(Ambiente.BITMAPS, "8001.bmp").exists());
        // Charge 8001 uses config 1, which is bank 341. That is the only rule for which the local
        // service returns certificate time on a new code.
        assertTrue(saida.contains("O Certifica Digital expira em"), saida);

        assertTrue(saida.contains("CPF inválido para id_cobranca 8002"), saida);
        assertEquals("", Ambiente.consultar("SELECT pix FROM regpag WHERE id_cobranca=8002"));

        // Updating 8003 is expected to report today's date as its due date, which the service
        // echoes back from the request.
        assertTrue(saida.contains("Vencimento:" + LocalDate.now()), saida);
        assertTrue(Ambiente.consultar("SELECT pix FROM regpag WHERE id_cobranca=8003").startsWith("000201"));

        String codigoBB = Ambiente.consultar("SELECT pix FROM regpag WHERE id_cobranca=8004");
        // The config-2 code must embed the stored URL inside a freshly built copy-and-paste code.
        assertTrue(codigoBB.startsWith("000201") && codigoBB.contains("qrcodepix.bb.com.br/pix/v2/abc"), codigoBB);

        // codigo gravado sem local_pix e com o valor igual ao do pix: gera um novo, nao atualiza
        assertTrue(saida.contains("** NOVO TxId:80051 "), saida);

        // A run must leave exactly one control file whose name starts with einternet. Its first
        // three lines are a header.
        File[] controle = Ambiente.PASTA.listFiles((pasta, nome) -> nome.startsWith("einternet."));
        assertEquals(1, controle.length);
        List<String> linhas = Files.readAllLines(controle[0].toPath(), StandardCharsets.UTF_8);
        assertEquals("99999999,99999999,REGPAGPIX", String.join(",", linhas.subList(0, 3)));
        // Four data lines follow the header, matching the four charges other than 8002, which is
        // rejected for its CPF.
        assertEquals(4, linhas.size() - 3);
        // Each data line holds the id, the code, the bitmap name and the value with a decimal
        // comma, separated by semicolons.
        assertTrue(linhas.get(3).startsWith("8001;" + codigo + ";8001.bmp;12,50;"), linhas.get(3));
    }

    @Test
    void pastaDeTransferenciaInexistente() throws Exception {
        // Pointing pasta_gravacao at a folder that does not exist forces App down its error path.
        Ambiente.preparar("UPDATE monitmen SET pasta_gravacao='/pasta/inexistente/'",
                COBRANCA + "(8101, 'Mensalidade', 'Maria', '529.982.247-25', 12.50, 0, '2027-01-10', '2027-02-09', 1, '')",
                "INSERT INTO pix_transacoes VALUES (8101, '', '', 0)");
        // o App encerra a JVM com System.exit, por isso roda em outro processo
        Process processo = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), App.class.getName()).redirectErrorStream(true).start();
        // The \A delimiter makes the whole child output a single token, read once the child closes
        // its stream.
        String saida = new Scanner(processo.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        // Exit status 1 is the expected result of this error path.
        assertEquals(1, processo.waitFor());
        // The message and the bad path must appear on consecutive lines.
        assertTrue(saida.contains("Verifique os caminhos de gravação das imagens.\n/pasta/inexistente/\n"), saida);
    }

    @Test
    void validaCPF() throws Exception {
        Ambiente.preparar();
        QRcode qrcode = new QRcode();
        // 529.982.247-25 has correct check digits.
        assertTrue(qrcode.isCPF("529.982.247-25"));
        // 111.111.111-11 passes the check-digit arithmetic (54*10 % 11 = 1 and 65*10 % 11 = 1), so
        // its rejection depends on a repeated-digit rule.
        assertFalse(qrcode.isCPF("111.111.111-11"));
        // Changing only the last digit of a valid CPF must make it fail.
        assertFalse(qrcode.isCPF("529.982.247-24"));
    }

    @Test
    void geraQRcodeSICRED() throws Exception {
        Ambiente.preparar();
        // Uses bank code 748 and checks only that the bitmap appears in BITMAPS.
        new QRcode().geraQRcodeSICRED("9001", "qrpix.sicredi.com.br/qr/v2/xyz", "748");
        assertTrue(new File(Ambiente.BITMAPS, "9001.bmp").exists());
    }
}
