/*
 * Reads directory settings from the monitmen table and derives three paths, with single quotes
 * stripped from each value. Index 0 is pasta_gravacao with a \transf or \TRANSF segment replaced
 * by \imagens\pix. Index 1 is caminho_bitmaps with \fotos or \Fotos replaced by \pix. Index 2 is
 * pasta_gravacao as stored.
 */
package br.com.almelin.pix;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

public class Caminhos {
    
    public static String[] getPaths() throws ClassNotFoundException, SQLException {
        String [] caminhos = new String[3]; 
        
        try (Connection con = ConexaoMySQLProperties.getConnection()) {
            String cmd = "SELECT * FROM monitmen";
            
            
            ResultSet res = con.createStatement().executeQuery(cmd);
            
            
            // Every row overwrites the array, so the last row's paths are returned; with no rows
            // all three entries stay null.
            while(res.next()) {
            
            String caminhoTransf = res.getString("pasta_gravacao").replaceAll("'", "");
            String caminhoWeb = res.getString("pasta_gravacao").replaceAll("'", "");
            caminhoWeb = caminhoWeb.replace("\\transf", "\\imagens\\pix");
            caminhoWeb = caminhoWeb.replace("\\TRANSF", "\\imagens\\pix");
            caminhoWeb = caminhoWeb.replace("\transf", "\\imagens\\pix");
            caminhoWeb = caminhoWeb.replace("\transf".toUpperCase(), "\\imagens\\pix");
            String caminhoSietex = res.getString("caminho_bitmaps").replaceAll("'", "");
            caminhoSietex = caminhoSietex.replace("\\fotos", "\\pix");
            caminhoSietex = caminhoSietex.replace("\\Fotos", "\\pix");
            caminhoSietex = caminhoSietex.replace("\fotos", "\\pix");
            caminhos[0] = caminhoWeb;
            caminhos[1] = caminhoSietex;
            caminhos[2] = caminhoTransf;
            }
                    
        }
        
        return caminhos;
    }        
}
