/*
 * Picks the action from the argument count: two arguments are a start and end date for
 * Retorno.lista, three add a PIX configuration code, four add an enrollment code for
 * Retorno.matricula, and any other count calls QRcode.geraQRcode.
 */
package br.com.almelin.pix;

import java.io.IOException;
import java.net.URISyntaxException;
import java.sql.SQLException;
import java.text.ParseException;

public class App {

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) throws IOException, SQLException, URISyntaxException, ClassNotFoundException, ParseException {        
        
        if (args.length == 2) {//periodo de tempo
            Retorno retorno = new Retorno();
            retorno.lista(args[0], args[1]);
        } else if (args.length == 3) {//com config_pix
            Retorno retorno = new Retorno();
            retorno.lista(args[0], args[1], args[2]);
        } else if (args.length == 4) {
            //consulta os pix pendentes da matricula informada
            Retorno retorno = new Retorno();
            retorno.matricula(args[0], args[1], args[2], args[3]);
        } else {
            // This branch also covers running with no arguments at all.
            QRcode qrcode = new QRcode();
            qrcode.geraQRcode();
        }
    }
}
