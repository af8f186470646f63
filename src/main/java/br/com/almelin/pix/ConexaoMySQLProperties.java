/*
 * Opens a MySQL JDBC connection. The host, database, user and password are read from
 * gestorws.properties in the working directory on every call. The caller owns the returned
 * connection and must close it.
 */
package br.com.almelin.pix;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

public class ConexaoMySQLProperties {

    public static Connection getConnection() throws ClassNotFoundException, SQLException {
        Properties prop = new Properties();
        try (InputStream input = new FileInputStream("gestorws.properties")) {
            // load a properties file
            prop.load(input);
        } catch (IOException ex) {
            // A missing or unreadable properties file is turned into a SQLException, so callers
            // handle it like any other database error.
            throw new SQLException("Não foi possível ler gestorws.properties", ex);
        }

        Class.forName("com.mysql.cj.jdbc.Driver");
        // A missing property gives the text "null" inside the URL, or a null credential, rather
        // than failing right here.
        return DriverManager.getConnection("jdbc:mysql://" + prop.getProperty("host") + "/" + prop.getProperty("db"),
                prop.getProperty("user"), prop.getProperty("key"));
    }
}
