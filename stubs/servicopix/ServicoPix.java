/*
 * Substituto do web service de PIX (o servidor externo que fala com os bancos), para testes e
 * execucoes nesta maquina. Atende http://{host}:{porta}/{pasta}/pix/... com as linhas de texto que
 * o programa le, grava os PNG de QR code e nao grava nada no banco de dados.
 *
 * Uso: ServicoPix PORTA PASTA_IMAGENS VALIDADE_CERTIFICADO(aaaa-mm-dd)
 */
package servicopix;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.Map;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * Answers HTTP requests one connection at a time, reading only the request line and skipping the
 * headers, then picks a reply from how many path segments follow pix and which keyword they hold;
 * unmatched paths and runtime or QR errors give 404. Every reply is built here: a three-digit
 * control number that wraps at 1000, echoed date ranges, and, for qrcode, novo and atualizar, a
 * PIX copy-and-paste string of EMV fields ending in a CRC16, also saved as a 250-pixel PNG. TxIds
 * join the id with a per-id counter kept only in memory. The certificate line, sent only for novo
 * when the first segment is 341, counts the seconds until the date given at startup.
 */
public class ServicoPix implements Runnable {

    private final ServerSocket servidor;
    private final String pastaImagens;
    private final LocalDate validadeCertificado;
    private final Map<String, Integer> ordens = new HashMap<>();
    private int controle = 0;

    public ServicoPix(int porta, String pastaImagens, LocalDate validadeCertificado) throws IOException {
        this.servidor = new ServerSocket(porta);
        this.pastaImagens = pastaImagens;
        this.validadeCertificado = validadeCertificado;
    }

    public static void main(String[] args) throws IOException {
        System.out.println("Servico PIX na porta " + args[0]);
        new ServicoPix(Integer.parseInt(args[0]), args[1], LocalDate.parse(args[2])).run();
    }

    @Override
    public void run() {
        while (!servidor.isClosed()) {
            try (Socket socket = servidor.accept()) {
                BufferedReader leitor = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
                String requisicao = leitor.readLine();
                String cabecalho;
                while ((cabecalho = leitor.readLine()) != null && !cabecalho.isEmpty()) {
                }
                String resposta;
                try {
                    resposta = responder(requisicao.split(" ")[1]);
                } catch (RuntimeException | WriterException ex) {
                    resposta = null;
                }
                byte[] corpo = (resposta == null ? "Nao encontrado\n" : resposta).getBytes(StandardCharsets.UTF_8);
                OutputStream saida = socket.getOutputStream();
                saida.write(((resposta == null ? "HTTP/1.1 404 Not Found" : "HTTP/1.1 200 OK")
                        + "\r\nContent-Type: text/plain; charset=UTF-8\r\nContent-Length: " + corpo.length
                        + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                saida.write(corpo);
                saida.flush();
            } catch (IOException ex) {
                if (!servidor.isClosed()) {
                    System.out.println("Servico PIX: " + ex.getMessage());
                }
            }
        }
    }

    /** Resposta em linhas de texto para o caminho pedido, ou null (404). */
    private String responder(String caminho) throws IOException, WriterException {
        String[] partes = caminho.split("/");
        if (partes.length < 4 || !partes[2].equals("pix")) {
            return null;
        }
        String[] s = new String[partes.length - 3];
        for (int i = 0; i < s.length; i++) {
            s[i] = decodificar(partes[i + 3]);
        }
        if (s[0].equals("controle") && s.length == 5) {
            return "Controle\n" + String.format("%03d", ++controle % 1000) + "\n";
        } else if (s[0].equals("retorno") && s.length == 8) {
            return "Retorno de " + s[1] + " a " + s[2] + "\n";
        } else if (s.length == 10 && s[1].equals("retorno")) {
            return "Retorno regra " + s[0] + " config " + s[9] + " de " + s[2] + " a " + s[3] + "\n";
        } else if (s.length == 11 && s[1].equals("retorno_matricula")) {
            return "Retorno regra " + s[0] + " config " + s[9] + " de " + s[2] + " a " + s[3] + " txids " + s[10] + "\n";
        } else if ((s.length == 4 || s.length == 5) && s[1].equals("qrcode")) {
            String codigo = codigoPix(s[3].replace("|", "/"), "");
            gravarQRcode(new File(pastaImagens, s[2] + ".png"), codigo);
            return "Cod.PIX:" + codigo + "\n";
        }

        boolean novo = s.length == 17 && s[1].equals("novo");
        if (!novo && !(s.length == 18 && s[1].equals("atualizar"))) {
            return null;
        }
        String id = s[2];
        String valor = s[4].replace(".", "").replace(",", ".");
        int ordem = ordens.merge(id, 1, Integer::sum);
        String location = novo ? "pix.servico.local/v2/cobv/" + id + ordem : s[9].replace("|", "/");
        String codigo = codigoPix(location, valor);
        gravarQRcode(new File(s[7].replace("|", File.separator), id + ".png"), codigo);

        String resposta = "Cod.PIX:" + codigo + "\nLocation:" + location + "\nTxId:" + id + ordem + "\n";
        if (novo && s[0].equals("341")) {
            long segundos = validadeCertificado.atStartOfDay(ZoneId.systemDefault()).toEpochSecond() - System.currentTimeMillis() / 1000;
            resposta += "Certificado:" + segundos + "\n";
        } else if (!novo) {
            resposta += "Vencimento:" + s[8] + "\nValor:" + valor + "\n";
        }
        return resposta;
    }

    private static String decodificar(String segmento) throws UnsupportedEncodingException {
        try {
            return URLDecoder.decode(segmento, "UTF-8");
        } catch (IllegalArgumentException ex) {
            return segmento;
        }
    }

    /** A imagem e gravada quando a pasta existe; o codigo e respondido de todo modo. */
    private static void gravarQRcode(File arquivo, String codigo) throws IOException, WriterException {
        if (arquivo.getParentFile().isDirectory()) {
            MatrixToImageWriter.writeToPath(new QRCodeWriter().encode(codigo, BarcodeFormat.QR_CODE, 250, 250), "PNG", arquivo.toPath());
        } else {
            System.out.println("Servico PIX: pasta inexistente, imagem nao gravada: " + arquivo);
        }
    }

    /** Codigo PIX copia e cola (campos EMV com CRC16 no fim). */
    private static String codigoPix(String location, String valor) {
        String codigo = campo("00", "01") + campo("01", "12")
                + campo("26", campo("00", "br.gov.bcb.pix") + campo("25", location))
                + campo("52", "0000") + campo("53", "986") + (valor.isEmpty() ? "" : campo("54", valor))
                + campo("58", "BR") + campo("59", "RECEBEDOR") + campo("60", "CIDADE") + campo("62", campo("05", "***"))
                + "6304";
        int crc = 0xFFFF;
        for (byte b : codigo.getBytes(StandardCharsets.UTF_8)) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return codigo + String.format("%04X", crc & 0xFFFF);
    }

    private static String campo(String id, String valor) {
        return id + String.format("%02d", valor.length()) + valor;
    }
}
