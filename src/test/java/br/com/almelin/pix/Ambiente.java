/*
 * Test helper that resets shared state before each test. It empties the image folders, starts the
 * local PIX service once per JVM, and wipes and reseeds the MySQL tables. It also runs App.main
 * and captures everything it prints. preparar must run first, so that the folders named in
 * monitmen exist and the service is listening.
 */
package br.com.almelin.pix;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.LocalDate;

import servicopix.ServicoPix;

/** Banco de testes limpo, o substituto do web service na porta de gestorws.properties e a saida do App. */
class Ambiente {

    static final File PASTA = new File("pasta").getAbsoluteFile();
    static final File BITMAPS = new File(PASTA, "bmp");
    private static ServicoPix servico;

    static void preparar(String... comandos) throws Exception {
        // BITMAPS is emptied first so that the now-empty bmp folder can be deleted along with
        // PASTA's other entries. Deletion is not recursive. mkdirs then recreates both folders.
        for (File pasta : new File[] {BITMAPS, PASTA}) {
            File[] arquivos = pasta.listFiles();
            for (int i = 0; arquivos != null && i < arquivos.length; i++) {
                arquivos[i].delete();
            }
        }
        BITMAPS.mkdirs();
        // The static field keeps a single service per test JVM. The daemon thread lets the JVM
        // exit once the tests end.
        if (servico == null) {
            servico = new ServicoPix(18080, PASTA.getPath(), LocalDate.now().plusDays(30));
            Thread thread = new Thread(servico);
            thread.setDaemon(true);
            thread.start();
        }
        try (Connection con = ConexaoMySQLProperties.getConnection(); Statement stmt = con.createStatement()) {
            for (String tabela : new String[] {"monitmen", "confpix", "regpag", "pix_transacoes", "pix_transacoes_anteriores"}) {
                stmt.executeUpdate("DELETE FROM " + tabela);
            }
            stmt.executeUpdate("INSERT INTO monitmen VALUES ('" + PASTA + "/', '" + BITMAPS + "/')");
            stmt.executeUpdate("INSERT INTO confpix VALUES (1, 341, 'ESCOLA ITAU'), (2, 1, 'ESCOLA BB')");
            // Extra commands run after the default seed, so a test can override it, for example
            // with an UPDATE of monitmen.
            for (String comando : comandos) {
                stmt.executeUpdate(comando);
            }
        }
    }

    static String consultar(String sql) throws Exception {
        try (Connection con = ConexaoMySQLProperties.getConnection()) {
            ResultSet res = con.createStatement().executeQuery(sql);
            // Returns only the first column of the first row, or null when the query finds no row.
            return res.next() ? res.getString(1) : null;
        }
    }

    static String saidaDoApp(String... args) throws Exception {
        PrintStream original = System.out;
        ByteArrayOutputStream saida = new ByteArrayOutputStream();
        // Output is captured through a UTF-8 stream so that accented messages compare exactly. The
        // finally block restores System.out even when App.main throws.
        System.setOut(new PrintStream(saida, true, "UTF-8"));
        try {
            App.main(args);
        } finally {
            System.setOut(original);
        }
        return new String(saida.toByteArray(), StandardCharsets.UTF_8);
    }
}
