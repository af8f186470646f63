/*
 * Queries a PIX return web service over HTTP and prints the last line of each response. Every
 * public entry point first reloads gestorws.properties into the instance fields that the
 * URL-building code reads, so those fields are only meaningful after that load. The two-date lista
 * makes one call. The lista that takes a config code looks up the confpix rule and splits the
 * range by calendar month, calling chamarRequisicao once per month. matricula gathers the pending
 * txids for one enrollment from the database and sends them in a single call.
 */
package br.com.almelin.pix;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;

public class Retorno {

    /**
     * These fields hold the connection settings parsed by the most recent public call and stay
     * empty until one runs.
     */
    private String web = "";
    private String banco = "";
    private String usuario = "";
    private String senha = "";
    private String host = "";
    private String porta = "";
    private String pasta = "";

    /**
     * Faz a chamada do ws de retorno do pix
     *
     * @param inicio
     * @param fim
     */
    public void lista(String inicio, String fim) throws IOException, ClassNotFoundException, SQLException {

        try (InputStream input = new FileInputStream("gestorws.properties")) {
            Properties prop = new Properties();

            // load a properties file
            prop.load(input);

            // The host property must look like name:port; the part before the colon becomes host
            // and the part after becomes porta, both sent as URL path segments, and a value
            // without a colon fails with an index error.
            String hostProp = prop.getProperty("host");
            String[] host_split = hostProp.split(":");
            host = host_split[0];
            porta = host_split[1];

            // The separate porta property is the web service's own port, distinct from the port
            // split out of host.
            String portaEndereco = prop.getProperty("porta");
            web = "http://" + host;
            try {
                // A missing porta property makes getProperty return null, so isEmpty throws and
                // the catch prints a hint and ends the process with status 1; an empty value just
                // leaves the port off the base URL.
                if (!portaEndereco.isEmpty()) {
                    web = web + ":" + portaEndereco;
                }
            } catch (NullPointerException ex) {
                System.out.println("Configure a porta em gertorws.properties");
                System.exit(1);
            }
            web = web + "/";

            banco = prop.getProperty("db");
            usuario = prop.getProperty("user");
            senha = prop.getProperty("key");
            pasta = prop.getProperty("pasta");

        } catch (IOException ex) {
            ex.printStackTrace();
        }

        String possivelErro = "";

        try {
            // Credentials travel as path segments; the console copy below masks only the password
            // with ****.
            URL url = new URL(web + pasta + "/pix/retorno/" + inicio + "/" + fim + "/" + host + "/" + porta + "/" + banco + "/" + usuario + "/" + senha);

            System.out.println(web + pasta + "/pix/retorno/" + inicio + "/" + fim + "/" + host + "/" + porta + "/" + banco + "/" + usuario + "/****");

            URLConnection urlConnection = url.openConnection();

            InputStreamReader inputReader = new InputStreamReader(urlConnection.getInputStream(), "UTF-8");

            BufferedReader bufferedReader = new BufferedReader(inputReader);
            System.out.println("\n** RETORNO PIX **");

            String linha = "";
            String linha2 = "";
            // Each line is read, but only the last line of the response is kept and printed.
            while ((linha = bufferedReader.readLine()) != null) {
                linha2 = linha;
            }
            bufferedReader.close();
            System.out.println(linha2);
            possivelErro = linha2;

        } catch (Exception ex) {
            System.out.println(ex.getMessage());
            System.out.println(possivelErro);
        }

    }

    /**
     * Loads the same settings as the two-argument lista, then resolves the PIX rule for config and
     * splits the date range by month before calling the service.
     */
    public void lista(String inicio, String fim, String config) throws IOException, ClassNotFoundException, SQLException, ParseException {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        try (InputStream input = new FileInputStream("gestorws.properties")) {
            Properties prop = new Properties();
            // load a properties file
            prop.load(input);

            String hostProp = prop.getProperty("host");
            String[] host_split = hostProp.split(":");
            host = host_split[0];
            String portaEndereco = prop.getProperty("porta");
            porta = host_split[1];
            web = "http://" + host;

            try {
                if (!portaEndereco.isEmpty()) {
                    web = web + ":" + portaEndereco;
                }
            } catch (NullPointerException ex) {
                System.out.println("Configure a porta em gertorws.properties");
                System.exit(1);
            }

            web = web + "/";

            banco = prop.getProperty("db");
            usuario = prop.getProperty("user");
            senha = prop.getProperty("key");
            pasta = prop.getProperty("pasta");

        } catch (IOException ex) {
            ex.printStackTrace();
        }

        try (Connection con = ConexaoMySQLProperties.getConnection()) {
            String cmd = "SELECT regra FROM confpix WHERE codigo=?";
            PreparedStatement stmt = con.prepareStatement(cmd);
            stmt.setString(1, config);
           
            ResultSet res = stmt.executeQuery();
            
            Date dataInicio;
            Date dataFim;

            String regra = "";
            // If several confpix rows match, the last one's regra wins; with none, regra stays
            // empty and psp becomes just pix/.
            while (res.next()) {
                regra = res.getString("regra");
            }

            String psp = "pix/" + regra;
           
           
            // Converter strings para datas
                dataInicio = sdf.parse(inicio);
                 dataFim = sdf.parse(fim);

            // Verificar se o período está abrangido por mais de um mês
            Calendar calendarInicio = Calendar.getInstance();
            calendarInicio.setTime(dataInicio);
            Calendar calendarFim = Calendar.getInstance();
            calendarFim.setTime(dataFim);

            // Ranges that cross a month or year boundary are split so that each request covers at
            // most one calendar month.
            if (calendarInicio.get(Calendar.YEAR) != calendarFim.get(Calendar.YEAR) || calendarInicio.get(Calendar.MONTH) != calendarFim.get(Calendar.MONTH)) {
                // Se estiver abrangendo mais de um mês, faça uma chamada para cada mês

                // Primeira chamada
                Calendar ultimaDataDoMes = Calendar.getInstance();
                ultimaDataDoMes.setTime(dataInicio);
                // Moves to the last day of the start month, so a start on the 15th of a 31-day
                // month gives the 15th to the 31st for the first request.
                ultimaDataDoMes.set(Calendar.DATE, ultimaDataDoMes.getActualMaximum(Calendar.DATE));
                String inicioParte1 = sdf.format(dataInicio);
                String fimParte1 = sdf.format(ultimaDataDoMes.getTime());

                // Segunda chamada
                Calendar proximoMes = Calendar.getInstance();
                proximoMes.setTime(dataFim);
                // The first day of the end month opens the last request, which runs to the
                // original end date.
                proximoMes.set(Calendar.DATE, 1);
                String inicioParte2 = sdf.format(proximoMes.getTime());
                String fimParte2 = sdf.format(dataFim);

                chamarRequisicao(inicioParte1, fimParte1, config, psp);
                // Meses inteiros entre a primeira e a segunda chamada
                for (ultimaDataDoMes.add(Calendar.DATE, 1); ultimaDataDoMes.before(proximoMes); ultimaDataDoMes.add(Calendar.DATE, 1)) {
                    String inicioMes = sdf.format(ultimaDataDoMes.getTime());
                    ultimaDataDoMes.set(Calendar.DATE, ultimaDataDoMes.getActualMaximum(Calendar.DATE));
                    chamarRequisicao(inicioMes, sdf.format(ultimaDataDoMes.getTime()), config, psp);
                }
                chamarRequisicao(inicioParte2, fimParte2, config, psp);
            } else {
                // Se estiver abrangendo um único mês, faça uma única chamada
                chamarRequisicao(inicio, fim, config, psp);
            }
        }
    }

    /**
     * Sends one request for a single date window using the fields set by the public method that
     * called it, so it depends on the properties load having run first; the rule path psp and the
     * config code surround the credential segments.
     */
    private void chamarRequisicao(String inicio, String fim, String config, String psp) throws IOException {
        String possivelErro = "";

        try {
            URL url = new URL(web + pasta + "/" + psp + "/retorno/" + inicio + "/" + fim + "/" + host + "/" + porta + "/" + banco + "/" + usuario + "/" + senha + "/" + config);
        
            System.out.println(web + pasta + "/" + psp + "/retorno/" + inicio + "/" + fim + "/" + host + "/" + porta + "/" + banco + "/" + usuario + "/****/" + config);
            URLConnection urlConnection = url.openConnection();

            InputStreamReader inputReader = new InputStreamReader(urlConnection.getInputStream(), "UTF-8");

            BufferedReader bufferedReader = new BufferedReader(inputReader);
            System.out.println("\n** RETORNO PIX **");

            String linha = "";
            String linha2 = "";
            // As in lista, only the final response line is printed.
            while ((linha = bufferedReader.readLine()) != null) {
                linha2 = linha;
            }
            bufferedReader.close();
            System.out.println(linha2);
            possivelErro = linha2;
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
            System.out.println(possivelErro);
        }
    }

    /**
     * Consulta os pix pendentes (situacao N) da matricula e faz uma unica chamada
     * ao ws com os txids separados por "|".
     *
     * @param inicio data inicial no formato aaaa-mm-dd
     * @param fim data final no formato aaaa-mm-dd
     * @param config codigo da configuracao do pix
     * @param matricula codigo da matricula
     */
    public void matricula(String inicio, String fim, String config, String matricula) throws IOException, ClassNotFoundException, SQLException {
        // Loads the same properties as both lista overloads; the fields it sets feed the URL built
        // below.
        try (InputStream input = new FileInputStream("gestorws.properties")) {
            Properties prop = new Properties();

            // load a properties file
            prop.load(input);

            String hostProp = prop.getProperty("host");
            String[] host_split = hostProp.split(":");
            host = host_split[0];
            String portaEndereco = prop.getProperty("porta");
            porta = host_split[1];
            web = "http://" + host;

            try {
                if (!portaEndereco.isEmpty()) {
                    web = web + ":" + portaEndereco;
                }
            } catch (NullPointerException ex) {
                System.out.println("Configure a porta em gertorws.properties");
                System.exit(1);
            }

            web = web + "/";

            banco = prop.getProperty("db");
            usuario = prop.getProperty("user");
            senha = prop.getProperty("key");
            pasta = prop.getProperty("pasta");

        } catch (IOException ex) {
            ex.printStackTrace();
        }

        try (Connection con = ConexaoMySQLProperties.getConnection()) {

            // Each pending (situacao N) charge of the enrollment yields a txid made by
            // concatenating id_cobranca with the ordem of its earlier transaction, along with that
            // charge's config_pix.
            String cmd1 = "SELECT CONCAT(r.id_cobranca,p.ordem) AS txid, r.config_pix, c.regra FROM regpag AS r INNER JOIN pix_transacoes_anteriores AS p ON r.id_cobranca=p.id_cobranca INNER JOIN confpix AS c ON c.codigo=r.config_pix WHERE r.situacao = 'N' AND r.matricula=?";
            PreparedStatement stmt1 = con.prepareStatement(cmd1);
            stmt1.setString(1, matricula);
            ResultSet res1 = stmt1.executeQuery();
            String txids = "";
            int config_pix = 1;
            boolean temPix = false;
            // Rows are joined with a leading pipe, and config_pix ends up as the last row's value;
            // for txids A1 and B2 the string becomes |A1|B2.
            while (res1.next()) {
                txids = txids + "|" + res1.getString("txid");
                config_pix = res1.getInt("r.config_pix");

                temPix = true;
            }

            if (temPix) {
                // Drops the leading pipe, so |A1|B2 becomes A1|B2; this runs only when temPix
                // shows that at least one txid was appended.
                txids = txids.substring(1);

                // The rule path comes from the config argument, while the URL below carries
                // config_pix taken from the rows.
                String cmd = "SELECT regra FROM confpix WHERE codigo=?";
                PreparedStatement stmt = con.prepareStatement(cmd);
                stmt.setString(1, config);
                ResultSet res = stmt.executeQuery();

                String regra = "";
                while (res.next()) {
                    regra = res.getString("regra");
                }

                String psp = "pix/" + regra;

                String possivelErro = "";

                try {
                    // All txids go in one request under retorno_matricula as the final path
                    // segment, joined by pipes.
                    URL url = new URL(web + pasta + "/" + psp + "/retorno_matricula/" + inicio + "/" + fim + "/" + host + "/" + porta + "/" + banco + "/" + usuario + "/" + senha + "/" + config_pix + "/" + txids);

                    System.out.println(web + pasta + "/" + psp + "/retorno_matricula/" + inicio + "/" + fim + "/" + host + "/" + porta + "/" + banco + "/" + usuario + "/****/" + config_pix + "/" + txids);

                    URLConnection urlConnection = url.openConnection();

                    InputStreamReader inputReader = new InputStreamReader(urlConnection.getInputStream(), "UTF-8");

                    BufferedReader bufferedReader = new BufferedReader(inputReader);
                    System.out.println("\n** RETORNO PIX **");

                    String linha = "";
                    String linha2 = "";
                    while ((linha = bufferedReader.readLine()) != null) {
                        linha2 = linha;
                    }
                    bufferedReader.close();

                    System.out.println(linha2);
                    possivelErro = linha2;

                } catch (Exception ex) {
                    System.out.println(ex.getMessage());
                    System.out.println(possivelErro);
                }

            } else {
                // When there are no pending charges, no request is made.
                System.out.println("Nenhum pix para verificação.");
            }
        }
    }
}
