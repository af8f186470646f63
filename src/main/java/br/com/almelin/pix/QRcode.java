/*
 * Finds receivables in the database that need a PIX charge created, refreshed or re-rendered. For
 * each one it calls an HTTP service, then writes the results back to MySQL and to image files. The
 * constructor loads gestorws.properties and the Caminhos paths into fields, and every later method
 * uses those fields to build service URLs. geraQRcode drives a run: it queries regpag joined with
 * pix_transacoes and confpix, then routes each row to novoPIX, atualizarPIX or geraQRcodeBBSAN.
 * Those methods add a semicolon-separated line to the shared regpagpix list after their regpag
 * update. When the loop ends, geraQRcode appends the collected lines to an einternet file whose
 * extension comes from the service.
 */
package br.com.almelin.pix;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.InputMismatchException;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.imageio.ImageIO;

public class QRcode {
	/**
	 * Directories from Caminhos: index 0 is where the PNG is read from and is also sent to the
	 * service, index 1 receives the BMP copies, and index 2 receives the einternet file.
	 */
	private String[] caminhos;
	private String web = "";
	private String banco = "";
	private String usuario = "";
	private String senha = "";
	/**
	 * host and porta come from splitting the "host" property at ':' and are passed to the service
	 * as path segments; the separate "porta" property only goes into web.
	 */
	private String host = "";
	private String porta = "";	
	private String pasta = "";
	/**
	 * Lines in the form id;pix;bmp;valor;location, filled by the per-row methods and written out
	 * by geraQRcode; nothing in this class empties the list.
	 */
	private List<String> regpagpix = new ArrayList<String>();
	/**
	 * Days left on the certificate; it starts at 1000 so the 45-day warning in geraQRcode stays
	 * silent unless novoPIX, for regra "341", replaces it.
	 */
	private int diasCert = 1000;
		
	public QRcode( ) throws IOException, SQLException, ClassNotFoundException {
		
	    caminhos = Caminhos.getPaths();
	    
	    // The file is resolved against the working directory; an IOException while opening or
	    // reading it is only printed, and the fields keep their "" defaults.
	    try (InputStream input = new FileInputStream( "gestorws.properties" )) {

            Properties prop = new Properties( );

            // load a properties file
            prop.load( input );
            
            String hostProp = prop.getProperty( "host" );
            // The "host" value must contain ':'; without it, host_split[1] throws an index
            // exception that the IOException catch does not handle, so the constructor fails.
            // Example: host=db1:3306 gives host "db1" and porta "3306".
            String[] host_split = hostProp.split(":");
            host = host_split[0];
            porta = host_split[1];
            
            String portaEndereco = prop.getProperty( "porta" );
				
			web = "http://" + host;
			try {
				// A missing "porta" property makes isEmpty throw a NullPointerException, which is
				// caught below and ends the process; an empty value leaves the port out of web.
				if (!portaEndereco.isEmpty()) {
					web = web + ":" + portaEndereco;
				}	
			}catch (NullPointerException ex) {
				System.out.println("Configure a porta em gertorws.properties");
				System.exit(1);			
			}			
			web = web + "/";
			
			banco = prop.getProperty( "db" );
			usuario = prop.getProperty( "user" );
			senha = prop.getProperty( "key" );
			
			pasta = prop.getProperty( "pasta" ); 

        } catch ( IOException ex ) {
            ex.printStackTrace( );
        }	  
	}
	
	/**
	 * Runs one pass. Each matching row goes to a single handler; after that comes the einternet
	 * export and then the certificate warning. FileNotFoundException from the export stage exits
	 * the process, and other IO or SQL exceptions propagate.
	 */
	public void geraQRcode() throws IOException, SQLException, ClassNotFoundException  {
		String sql;				
		
		try (Connection conexao = ConexaoMySQLProperties.getConnection( ) ) {
			
		  // Because AND binds tighter than OR, an empty r.pix qualifies whatever valor_pago holds,
		  // and only a NULL r.pix also needs the unpaid check. validade is the day count from
		  // vencimento to data_valid_id.
		  sql = "SELECT *, DATEDIFF(r.data_valid_id, r.vencimento) AS validade FROM regpag AS r "
				+ "INNER JOIN pix_transacoes AS p ON r.id_cobranca=p.id_cobranca "
				+ "INNER JOIN confpix AS c ON r.config_pix=c.codigo "
				+ "WHERE (r.situacao='N' AND r.config_pix > 0 "
				+ "AND ((r.pix='' OR r.pix IS NUll AND (r.valor_pago<=0 OR r.valor_pago IS NUll)) "
				+ "OR (r.valor_a_pagar<>p.valor_pix AND p.valor_pix<>0) "
				+ "OR (r.valor_pix<>p.valor_pix AND p.valor_pix<>0) "
				+ "OR p.status='V' OR p.status='D' OR p.status='M')) "
				+ "OR (c.regra=1 AND LEFT(r.pix, 19)='qrcodepix.bb.com.br' AND r.situacao = 'N') "
				+ "OR (c.regra=33 AND LEFT(r.pix, 20)='pix.santander.com.br') "
				+ "OR (c.regra=748 AND r.pix <> '' AND r.local_pix = '' AND r.situacao = 'N')";
		   ResultSet resultado = conexao.createStatement( )
		    .executeQuery( sql );
		   
		   String descricao, valor, vencimento, bb, regra;
		   int i = 1;
		   while(resultado.next()) {			   
			   descricao = resultado.getString("r.descricao").replaceAll("/", ".");
			   // Formats the amount in pt-BR style, so 1234.5 becomes "1.234,50"; novoPIX and
			   // atualizarPIX parse it back from this form.
			   valor = new DecimalFormat("###,##0.00", new DecimalFormatSymbols(new Locale("pt", "BR"))).format(resultado.getBigDecimal("r.valor_a_pagar"));			   
			   vencimento = "";		   
			   // Rows with regra 341 send the due date; every other regra sends data_valid_id.
			   if (resultado.getString("c.regra").equals("341")) {
				   vencimento = resultado.getString("r.vencimento");
			   } else {				   
				   vencimento = resultado.getString("r.data_valid_id");
			   }	   
			   // Twenty spaces are appended so substring(0, 19) below cannot go out of range for a
			   // short or empty pix; a NULL pix becomes "null" plus the padding.
			   bb = resultado.getString("r.pix")+"                    ";
			   // Zero-pads the rule number to three digits, so 1 becomes "001" and 33 becomes
			   // "033"; it selects the "pix/<regra>" endpoint.
			   regra = String.format("%03d", resultado.getInt("c.regra"));
			   
			   // Status V without either URL prefix (the second one cut to 19 characters) always
			   // gets a new charge.
			   if (resultado.getString("p.status").equals("V") && !bb.substring(0, 19).equals("qrcodepix.bb.com.br") && !bb.substring(0, 19).equals("pix.santander.com.b")) {
				   novoPIX(resultado.getString("r.id_cobranca"),
						resultado.getString("r.cpf_responsavel"), valor, 
						URLEncoder.encode(descricao, "UTF-8"), 
						URLEncoder.encode(resultado.getString("r.responsavel"),"UTF-8"), 
						vencimento, host, porta, banco, usuario, senha, resultado.getString("r.recnum"), resultado.getString("r.config_pix"), regra, resultado.getString("validade"));
			   }else if (bb.substring(0, 19).equals("qrcodepix.bb.com.br") || bb.substring(0, 19).equals("pix.santander.com.b")) {
				   // A pix that already starts with one of the two prefixes is only re-rendered;
				   // no new charge is created.
				   geraQRcodeBBSAN(resultado.getString("r.id_cobranca"), resultado.getString("r.pix"), resultado.getString("c.razao_social"), resultado.getString("c.regra"));
			   }else {			
				   // Updates when the amount changed on a row that has a pix and whose status is
				   // neither D nor V, when the status is M, or when r.valor_pix differs from a
				   // nonzero p.valor_pix. Otherwise, for example status D with an unchanged
				   // amount, it falls through to novoPIX.
				   if ((resultado.getBigDecimal("r.valor_a_pagar").compareTo(resultado.getBigDecimal("r.valor_pix")) != 0 && !resultado.getString("r.pix").isEmpty() && 
						(!resultado.getString("p.status").equals("D") && (!resultado.getString("p.status").equals("V"))))
						|| (resultado.getString("p.status").equals("M")) 
						|| (resultado.getBigDecimal("r.valor_pix").compareTo(resultado.getBigDecimal("p.valor_pix")) != 0 && resultado.getBigDecimal("p.valor_pix").compareTo(BigDecimal.ZERO) != 0)) {					   
					   atualizarPIX(resultado.getString("r.id_cobranca"),
							   resultado.getString("r.cpf_responsavel"), valor, 
							   URLEncoder.encode(descricao,"UTF-8"), 
							   URLEncoder.encode(resultado.getString("r.responsavel"),"UTF-8"), 
							   vencimento, resultado.getString("p.location").replaceAll("/", "|"), host, porta, banco, usuario, senha, resultado.getString("r.recnum"), resultado.getString("r.config_pix"), regra, resultado.getString("validade"), resultado.getString("r.data_valid_id"));
				   }else {
					   System.out.println("Novo Pix");
					   novoPIX(resultado.getString("r.id_cobranca"),
								resultado.getString("r.cpf_responsavel"), valor, 
								URLEncoder.encode(descricao, "UTF-8"), 
								URLEncoder.encode(resultado.getString("r.responsavel"),"UTF-8"), 
								vencimento, host, porta, banco, usuario, senha, resultado.getString("r.recnum"), resultado.getString("r.config_pix"), regra, resultado.getString("validade"));					   
				   }
			   }			
			   
			   System.out.println(i++);				   
		  }			  
		  
	        try {
	        	// The control endpoint takes the database credentials as path segments; only the
	        	// last line of its reply is kept, and it becomes the einternet file extension.
	        	URL url2 = new URL(web + pasta + "/pix/controle/" + host + "/" + banco + "/" + usuario + "/" + senha);
	            URLConnection urlConnection2 = url2.openConnection();
	            InputStreamReader inputReader2 = new InputStreamReader(urlConnection2.getInputStream(), "UTF-8");  
	            BufferedReader bufferedReader2 = new BufferedReader(inputReader2);
	            String line2 = "";
	            String linhaCert = "";
	            // a extensão do arquivo é a última linha da resposta
	            while ((line2 = bufferedReader2.readLine()) != null) { 
	            	linhaCert = line2;
	            }	            
	            bufferedReader2.close();
	           	            
	            FileWriter fileWriter = null;	
	            PrintWriter printWriter = null;
	              
	            // The file is written only when at least one row produced a line this run.
	            if (regpagpix.size() > 0) {  
	            	System.out.println("Enviando para Gestor: " + caminhos[2]);
	            	try {	                    
	                    File file = new File(caminhos[2] + "/einternet." + linhaCert); 
	                    // A path separator in the reply changes getName; for example "x/y" yields
	                    // "y", which does not equal "einternet.x/y". That raises
	                    // FileNotFoundException, which reaches the catch below.
	                    if (!file.getName().equals("einternet." + linhaCert)) {
	                    	throw new FileNotFoundException("Extensão de arquivo inválida: " + linhaCert);
	                    }
	                    System.out.print(caminhos[2] + "einternet." + linhaCert);	                    
	                    // Opens in append mode, then writes two "99999999" lines and "REGPAGPIX"
	                    // as a header, followed by one line per entry.
	                    fileWriter = new FileWriter(file, true);
	                    printWriter = new PrintWriter(fileWriter);
	                    printWriter.println("99999999");
	                    printWriter.println("99999999");
	                    printWriter.println("REGPAGPIX");
	                    for(int j = 0; j < regpagpix.size(); j++) {
	                    	printWriter.println(regpagpix.get(j));
	                    } 
	                } finally {
	                    try {
	                    	if (printWriter != null) {
	                    		printWriter.close();
	                    	}
	                    	if (fileWriter != null) {
	                    		fileWriter.close();
	                    	}
	                    } catch (IOException e) {
	                    	System.err.println("fileWriter.close(): "
	                          + e.getMessage());
	                    }
	                }
	            }        
	            
	        } catch (FileNotFoundException ex){ // a classe FileNotFoundException é filha de IOException
	                // Covers every FileNotFoundException raised in the block above, prints the
	                // three configured paths and ends the process.
	                System.out.println("Verifique os caminhos de gravação das imagens.");
	                System.out.println(caminhos[0]);
	                System.out.println(caminhos[1]);
	                System.out.println(caminhos[2]);
	                System.exit(1);
	        }
	        
	        // diasCert reflects the last novoPIX call with regra 341, or stays 1000.
	        if (diasCert < 45) {
	        	System.out.println("O Certifica Digital expira em " + diasCert + " dias.");
	        }
		}	
	}
	
	/**
	 * Creates a charge. It checks the CPF, calls "<psp>/novo" with all data as path segments and
	 * reads the tagged reply lines. On a Cod.PIX line it updates regpag, pix_transacoes and
	 * pix_transacoes_anteriores, then converts the PNG to BMP and logs. Every exception is caught
	 * and goes to pix.log only if that file exists.
	 */
	@SuppressWarnings("resource")
	public void novoPIX(String id_cobranca, String cpf, String valor, String descricao, String responsavel, String vencimento, String host, String porta, String banco, String usuario, String senha, String id, String regpag, String regra, String validade) throws IOException, SQLException {
		try {				
			String valor_pix = "", location = "";		
			boolean cpfValido = true;	
				
			URL url = null;
			URLConnection urlConnection = null;
			InputStreamReader inputReader = null;
			BufferedReader bufferedReader = null;
			
			String line = "";
			String codigo_pix = "";
			String certificado = "";
			String txid = "";
			String ordem = "";
				
			// An invalid CPF skips the service call, the database updates, the image step and the
			// regpagpix entry.
			cpfValido = isCPF(cpf);
			
			if (cpfValido) {		
				// Path separators become '|' so the directory fits in one segment; for example
				// "C:\pix\" becomes "C:|pix|".
				String caminho = caminhos[0].replaceAll("/", "|").replaceAll("\\\\", "|");
				String psp = "pix/"+regra;	
			
				url = new URL(web + pasta + "/"+psp+"/novo/" + id_cobranca + "/" + cpf + "/" + valor + "/" + descricao + "/" + responsavel + "/" + caminho + "/" + vencimento + "/" + host + "/" + porta + "/" + banco + "/" + usuario + "/" + senha + "/" + id + "/" + regpag + "/" + validade);
							
				urlConnection = url.openConnection();
				inputReader = new InputStreamReader(urlConnection.getInputStream(), "UTF-8");
				bufferedReader = new BufferedReader(inputReader);
				
				// Prints the same URL with senha replaced by asterisks.
				System.out.println("\nDEBUG: " + web + pasta + "/"+psp+"/novo/" + id_cobranca + "/" + cpf + "/" + valor + "/" + descricao + "/" + responsavel + "/" + caminho + "/" + vencimento + "/" + host + "/" + porta + "/" + banco + "/" + usuario + "/" + "****" + "/" + id + "/" + regpag + "/" + validade);
				// Only lines that contain a tag are kept, and the last line for each tag wins; the
				// tag text is stripped later when the value is used.
				while ((line = bufferedReader.readLine()) != null) {    
					if (line.indexOf("Cod.PIX:") >= 0) {					
						codigo_pix = line;
					} else if (line.indexOf("Location:") >= 0) {					
						location = line;
					} else if (line.indexOf("Certificado:") >= 0) {					
						certificado = line;
					} else if (line.indexOf("TxId:") >= 0) {
						txid = line;
						// Removes the tag and every occurrence of id_cobranca; for example
						// "TxId:ABC12302" with id "ABC123" gives ordem "02".
						ordem = txid.replace("TxId:", "");
						ordem = ordem.replace(id_cobranca, "");
					}				
				} 			
				bufferedReader.close();
				
				System.out.println("\n** NOVO "+txid+"  Ordem: " + ordem + " **");
				System.out.println(codigo_pix);
				System.out.println(location);
							
				if (regra.equals("341")) {
					// The certificate lifetime arrives in seconds and integer division floors it
					// to days, so 3888000 gives 45. A missing Certificado line throws
					// NumberFormatException, which skips the updates below.
					int segundos = Integer.valueOf(certificado.replace("Certificado:", ""));				
					diasCert = (segundos/60/60/24);				
				}
															
				// Without a Cod.PIX line no table is updated, but the image conversion below still
				// runs.
				if (!codigo_pix.isEmpty()) {		
					String sql = "update regpag set pix=?,valor_pix=?,local_pix=?,imagem_pix=?,situacao=?,valor_pago=?,data_pagamento=?,data_liquidacao=? where id_cobranca = ?";
					try (Connection conexao = ConexaoMySQLProperties.getConnection( ) ) {
						 try (PreparedStatement executar = conexao.prepareStatement(sql)) {
				
							executar.setString(1,codigo_pix.replace("Cod.PIX:", ""));
							// Turns pt-BR text back into a number: "1.234,50" becomes "1234,50",
							// then "1234.50", then the double 1234.5.
							valor_pix = Double.valueOf(valor.replace(".", "").replace(",", ".")).toString();			
							BigDecimal bd2 = new BigDecimal(valor_pix);				
							executar.setBigDecimal(2, bd2);
							executar.setString(3,location.replace("Location:", ""));	
							executar.setString(4,id_cobranca+".bmp");
							// Resets the row to open: situacao N, zero paid and no payment or
							// settlement date.
							executar.setString(5,"N");
							executar.setBigDecimal(6, new BigDecimal(0));
							executar.setNull(7, Types.DATE);
							executar.setNull(8, Types.DATE);				
							executar.setString(9, id_cobranca);
							
							executar.executeUpdate();			
							executar.close();					
							// valor is stored here in its pt-BR form, and location has its tag
							// removed.
							regpagpix.add(id_cobranca + ";" + codigo_pix.replace("Cod.PIX:", "") + ";" + id_cobranca+".bmp" + ";" + valor + ";" + location.replace("Location:", ""));
							 
						 } catch (SQLException e) {
							e.printStackTrace();
						 }
					}
					
					sql = "update pix_transacoes set location=?,valor_pix=? where id_cobranca = ?";				
					try (Connection conexao = ConexaoMySQLProperties.getConnection( ) ) {
						 try (PreparedStatement executar = conexao.prepareStatement(sql)) {					
							 executar.setString(1,location.replace("Location:", ""));
							
							 valor_pix = Double.valueOf(valor.replace(".", "").replace(",", ".")).toString();			
							 BigDecimal bd2 = new BigDecimal(valor_pix);				
							 executar.setBigDecimal(2, bd2);				
							 executar.setString(3, id_cobranca);
							 executar.executeUpdate();			
							 executar.close();					
						 } catch (SQLException e) {
							 e.printStackTrace();
						}
					}
							
					// The earlier-transaction row is matched by id_cobranca together with the
					// ordem taken from TxId.
					sql = "update pix_transacoes_anteriores set pix=? where id_cobranca = ? AND ordem = ?";
					try (Connection conexao = ConexaoMySQLProperties.getConnection( ) ) {
						 try (PreparedStatement executar = conexao.prepareStatement(sql)) {
						 
							 executar.setString(1,codigo_pix.replace("Cod.PIX:", ""));				
							 executar.setString(2, id_cobranca);
							 executar.setString(3, ordem);
							 executar.executeUpdate();			
							 executar.close();					
						 } catch (SQLException e) {
							 e.printStackTrace();
						}
					}
				}
			
				// Reads caminhos[0] + id + ".png" and writes the BMP copy to caminhos[1]; a
				// missing or unreadable PNG throws and is handled by the outer catch.
				File input = new File(caminhos[0] + id_cobranca + ".png");
				BufferedImage image = ImageIO.read(input);	    
				File output = new File(caminhos[1] + id_cobranca + ".bmp");
				ImageIO.write(image, "bmp", output);	 
							
				// Lines are appended only when pix.log already exists; this method never creates
				// it.
				File arquivo = new File("pix.log");
				if (arquivo.exists()) {
					List<String> lista = new ArrayList<>();		
					DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");   
					Date date = new Date();
					lista.add("Novo PIX: " + id_cobranca + " - " + dateFormat.format(date));	
					if (regra.equals("341")) {
						lista.add("O Certificado Digital expira em " + diasCert + " dias.");
					}				
					Files.write(Paths.get(arquivo.getPath()), lista, StandardOpenOption.APPEND);									
				}
			} else{			
				System.out.println("CPF inválido para id_cobranca " + id_cobranca);			
			}
		} catch (Exception ex) {
				System.out.println("Mensagem: "+ex.toString());			
				File arquivo = new File("pix.log");
				if (arquivo.exists()) {
					List<String> lista = new ArrayList<>();		
					DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");   
					Date date = new Date();
					lista.add("Erro Novo PIX: " + id_cobranca + " " + ex.toString() + " - " + dateFormat.format(date));									
					Files.write(Paths.get(arquivo.getPath()), lista, StandardOpenOption.APPEND);								
				}
		}
	}
	
	/**
	 * Refreshes an existing charge through "<psp>/atualizar". It sends local, the '|'-escaped
	 * location, and moves an overdue due date to today. It parses the tagged reply and, on
	 * Cod.PIX, updates the same three tables as novoPIX before the image and log steps. Every
	 * exception is caught and logged.
	 */
	public void atualizarPIX(String id_cobranca, String cpf, String valor, 
			String descricao, String responsavel, String vencimento, 
			String local, String host, String porta, String banco, String usuario, String senha, String id, String regpag, String regra, String validade, String data_validade) throws IOException, SQLException {	
		
		try {		
			String caminho = caminhos[0].replaceAll("/", "|").replaceAll("\\\\", "|"); 
				
			String vencimento2 = vencimento;
			String validade2 = validade;
						
			//verifica data de vencimento atual
			LocalDate dtVencimento = LocalDate.parse(vencimento);
			// Both dates must be ISO yyyy-MM-dd; a parse failure goes to the outer catch, so
			// nothing is sent.
			LocalDate dtValidade = LocalDate.parse(data_validade);
			String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
			LocalDate dtHoje = LocalDate.parse(today);
			// Both dates are taken at the start of the day in the system zone, so only the
			// calendar day decides the comparison below.
			Date hoje = Date.from(dtHoje.atStartOfDay(ZoneId.systemDefault()).toInstant());
			Date venc = Date.from(dtVencimento.atStartOfDay(ZoneId.systemDefault()).toInstant());

			// A due date equal to today stays unchanged. If vencimento was three days ago and
			// data_validade is ten days after it, today is sent and validade2 becomes 7.
			if(hoje.after(venc)) { //dt atual é posterior ao venciemento
			    vencimento2 = dtHoje.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));		// caso a data de vencimento seja menor que a data atual
			    // passa a data atual para atualizar no banco	
			    				
			    //calcula novo validade:				
			    long validade3 = dtHoje.until(dtValidade, ChronoUnit.DAYS);				    	
			    validade2 = Long.toString(validade3);		
			}
								
			String psp = "pix/"+regra;
		
			URL url = new URL(web + pasta + "/"+psp+"/atualizar/" + id_cobranca + "/" + cpf + "/" + valor + "/" + descricao + "/" + responsavel + "/" + caminho + "/" + vencimento2 + "/" + local + "/" + host + "/" + porta + "/" + banco + "/" + usuario + "/" + senha + "/" + id + "/" + regpag + "/" + validade2);
		
			URLConnection urlConnection = url.openConnection();
			InputStreamReader inputReader = new InputStreamReader(urlConnection.getInputStream(), "UTF-8");  
			BufferedReader bufferedReader = new BufferedReader(inputReader);
			
			System.out.println("\n" + web + pasta + "/"+psp+"/atualizar/" + id_cobranca + "/" + cpf + "/" + valor + "/" + descricao + "/" + responsavel + "/" + caminho + "/" + vencimento2 + "/" + local + "/" + host + "/" + porta + "/" + banco + "/" + usuario + "/" + "****" + "/" + id + "/" + regpag + "/" + validade2);
			
			String line = "";
			String codigo_pix = "";
			String location = "";
			String txid = "";
			String vencim = "";
			// If the reply has no Valor line, "0.00" is parsed below and regpag.valor_pix becomes
			// zero.
			String valorPix = "0.00";
			String ordem = "";
			while ((line = bufferedReader.readLine()) != null) {    
				if (line.indexOf("Cod.PIX:") >= 0) {					
					codigo_pix = line;
				} else if (line.indexOf("Location:") >= 0) {					
					location = line;				
				} else if (line.indexOf("TxId:") >= 0) {
					txid = line;
					ordem = txid.replace("TxId:", "");
					ordem = ordem.replace(id_cobranca, "");
				} else if (line.indexOf("Vencimento:") >= 0) {
					vencim = line;
				}  else if(line.indexOf("Valor:") >= 0) {
					valorPix = line;
				}
			};
			bufferedReader.close();

			System.out.println("\n** ATUALIZADO "+txid+"  Ordem: " + ordem + " **");
			System.out.println(codigo_pix);
				
			System.out.println(location);
			System.out.println(vencim);
			System.out.println(valorPix);
				
			String valor_pix = "0";
			  
			// Because only tagged lines are stored, this test holds exactly when a Cod.PIX line
			// arrived.
			int i = codigo_pix.indexOf("Cod.PIX:");
			if (i >= 0) {
				String sql = "update regpag set pix=?,valor_pix=?,situacao=?,valor_pago=?,data_pagamento=?,data_liquidacao=?,local_pix=? where id_cobranca = ?";				
				try (Connection conexao = ConexaoMySQLProperties.getConnection( ) ) {
					 try (PreparedStatement executar = conexao.prepareStatement(sql)) {
					
						 executar.setString(1, codigo_pix.replace("Cod.PIX:", ""));			
						 // regpag.valor_pix takes the amount returned by the service, while
						 // pix_transacoes below gets the locally parsed valor.
						 BigDecimal bd2 = new BigDecimal(valorPix.replace("Valor:", ""));				
						 executar.setBigDecimal(2, bd2);
						 executar.setString(3,"N");
						 executar.setBigDecimal(4, new BigDecimal(0));
						 executar.setNull(5, Types.DATE);
						 executar.setNull(6, Types.DATE);
						 executar.setString(7,location.replace("Location:", ""));		
						 executar.setString(8, id_cobranca);

						 executar.executeUpdate();			
						 executar.close();					
						 // The location in this entry is the old one with '|' turned back into
						 // '/', not the location in the reply.
						 regpagpix.add(id_cobranca + ";" + codigo_pix.replace("Cod.PIX:", "") + ";" + id_cobranca+".bmp" + ";" + valor + ";" + local.replace("|", "/"));
					 } catch (SQLException e) {
						 e.printStackTrace();
					 }
				}				
					
				sql = "update pix_transacoes set valor_pix=?, location=? where id_cobranca = ?";				
				try (Connection conexao = ConexaoMySQLProperties.getConnection( ) ) {
					 try (PreparedStatement executar = conexao.prepareStatement(sql)) {
					
						 valor_pix = Double.valueOf(valor.replace(".", "").replace(",", ".")).toString();			
						 BigDecimal bd2 = new BigDecimal(valor_pix);				
						 executar.setBigDecimal(1, bd2);				
						 executar.setString(2,location.replace("Location:", ""));		
						 executar.setString(3, id_cobranca);
							
						 executar.executeUpdate();			
						 executar.close();					
					 } catch (SQLException e) {
						 e.printStackTrace();
					 }
				}		
						
				sql = "update pix_transacoes_anteriores set pix=? where id_cobranca = ? AND ordem = ?";			
				try (Connection conexao = ConexaoMySQLProperties.getConnection( ) ) {
					 try (PreparedStatement executar = conexao.prepareStatement(sql)) {
					 
						 executar.setString(1,codigo_pix.replace("Cod.PIX:", ""));				
						 executar.setString(2, id_cobranca);
						 executar.setString(3, ordem);
						 executar.executeUpdate();			
						 executar.close();					
					 } catch (SQLException e) {
						 e.printStackTrace();
					 }
				}	
			}
				
			// Runs even when no Cod.PIX arrived; a missing PNG throws and is logged by the catch.
			File input = new File(caminhos[0] + id_cobranca + ".png");
			BufferedImage image = ImageIO.read(input);	    
			File output = new File(caminhos[1] + id_cobranca + ".bmp");
			ImageIO.write(image, "bmp", output);		

			File arquivo = new File("pix.log");
			if (arquivo.exists()) {
				List<String> lista = new ArrayList<>();		
				DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");   
				Date date = new Date();
				lista.add("Atualiza PIX: " + id_cobranca + " - " + dateFormat.format(date));									
				Files.write(Paths.get(arquivo.getPath()), lista, StandardOpenOption.APPEND);								
			}			
		} catch(Exception ex) {
			System.out.println(ex.getMessage());
			File arquivo = new File("pix.log");
			if (arquivo.exists()) {
				List<String> lista = new ArrayList<>();		
				DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");   
				Date date = new Date();
				lista.add("Erro Atualiza PIX: " + id_cobranca + " " + ex.toString() + " - " + dateFormat.format(date));									
				Files.write(Paths.get(arquivo.getPath()), lista, StandardOpenOption.APPEND);								
				}
		}
	}
	
	/**
	 * Re-renders an existing pix. It sends the code and company name to "<psp>/qrcode" and stores
	 * the returned Cod.PIX in regpag. It adds an entry with empty valor and location fields, then
	 * converts the PNG and logs.
	 */
	public void geraQRcodeBBSAN(String id_cobranca, String pix, String razao_social, String regra) throws IOException, ClassNotFoundException, SQLException {			
		String codigo_pix = "";
		File output;
		String codBanco = "000"+regra;
		// Left-pads regra to three characters: "1" gives "0001".substring(1) = "001", and "33"
		// gives "033".
		String psp = "pix/"+(codBanco.substring(regra.length()));
		
		// Slashes and backslashes in the code become %7C, the encoded '|', and spaces in the name
		// become %20, so each value stays a single segment.
		pix = pix.replaceAll("/", "%7C").replaceAll("\\\\", "%7C");
		razao_social = razao_social.replaceAll(" ", "%20");
		
		System.out.println(id_cobranca);
		
		URL url = new URL(web + pasta + "/"+psp+"/qrcode/" + id_cobranca + "/" + pix + "/" + razao_social);
		
		System.out.print(web + banco + "/"+psp+"/qrcode/" + id_cobranca + "/" + pix + "/" + razao_social);		
					
		URLConnection urlConnection = url.openConnection();
		InputStreamReader inputReader = null;
		BufferedReader bufferedReader = null;
		
		try {
			inputReader = new InputStreamReader(urlConnection.getInputStream(), "UTF-8");
			
			bufferedReader = new BufferedReader(inputReader);
			
			System.out.println("\nDEBUG: " + web + pasta + "/"+psp+"/qrcode/" + id_cobranca + "/" + pix + "/" + razao_social);
			String linha;
			
			while ((linha = bufferedReader.readLine()) != null) {    
				if (linha.contains("Cod.PIX:")) {					
					codigo_pix = linha;
				}
			}
			
			System.out.println(codigo_pix);
			
			if (!codigo_pix.isEmpty()) {		
				
				String sql = "update regpag set pix=? where id_cobranca = ?";
				
				try (Connection conexao = ConexaoMySQLProperties.getConnection( ) ) {
					 try (PreparedStatement executar = conexao.prepareStatement(sql)) {
					
						 executar.setString(1,codigo_pix.replace("Cod.PIX:", ""));							
						 executar.setString(2, id_cobranca);
						 executar.executeUpdate();	
						
						 regpagpix.add(id_cobranca + ";" + codigo_pix.replace("Cod.PIX:", "") + ";" + id_cobranca+".bmp" + ";" + ";" + ";");
					 } catch (SQLException e) {
						 e.printStackTrace();
					 }
				}				
				
			}
		}catch (FileNotFoundException ex){ // a classe FileNotFoundException é filha de IOException
			// GUARDANDO UM LOG DOS ERROS
			String nomeArquivoErro = "pix_erro.log";
			File arquivoErro = new File(nomeArquivoErro);
			List<String> listaErro = new ArrayList<>();		
			DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");   
			Date date = new Date();
			listaErro.add("ERRO: " + id_cobranca + " - " + dateFormat.format(date) + " - " + ex.getMessage());					
			Files.write(Paths.get(arquivoErro.getPath()), listaErro, StandardCharsets.UTF_8, arquivoErro.exists() ? StandardOpenOption.APPEND : StandardOpenOption.CREATE);
			return;
		} finally {
			if (bufferedReader != null) {
				bufferedReader.close();
			}
			if (inputReader != null) {
				inputReader.close();
			}
		}
		
		// Reached after a reply even when no Cod.PIX line was found.
		File input = new File(caminhos[0] + id_cobranca + ".png");
		BufferedImage image = ImageIO.read(input);	    
		output = new File(caminhos[1] + id_cobranca + ".bmp");
		ImageIO.write(image, "bmp", output);
		
		File arquivo = new File("pix.log");
		if (arquivo.exists()) {
			List<String> lista = new ArrayList<>();		
			DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");   
			Date date = new Date();
			lista.add("QRcode: " + id_cobranca + " - " + dateFormat.format(date));
			Files.write(Paths.get(arquivo.getPath()), lista, StandardOpenOption.APPEND);								
		}				
	} 	
	
	/**
	 * Works like geraQRcodeBBSAN without the company name and without a database update; it only
	 * records the entry. There is no catch here, so service, image and log failures propagate to
	 * the caller.
	 */
	public void geraQRcodeSICRED(String id_cobranca, String pix, String regra) throws IOException, ClassNotFoundException, SQLException {			
		String codigo_pix = "";
		File output;
		String codBanco = "000"+regra;
		// Uses the same three-character padding as geraQRcodeBBSAN, so regra "748" stays "748".
		String psp = "pix/"+(codBanco.substring(regra.length()));	
		
		pix = pix.replaceAll("/", "%7C").replaceAll("\\\\", "%7C");
		
		URL url = new URL(web + pasta + "/"+psp+"/qrcode/" + id_cobranca + "/" + pix);
							
		URLConnection urlConnection = url.openConnection();
		InputStreamReader inputReader = new InputStreamReader(urlConnection.getInputStream(), "UTF-8");  
		
		BufferedReader bufferedReader = new BufferedReader(inputReader);
		System.out.println("\nDEBUG: " + web + pasta + "/"+psp+"/qrcode/" + id_cobranca + "/" + pix);
		String line = "";
			
		while ((line = bufferedReader.readLine()) != null) {    
			if (line.indexOf("Cod.PIX:") >= 0) {					
				codigo_pix = line;
			}
		}
		bufferedReader.close();
		
		System.out.println(codigo_pix);
		
		if (!codigo_pix.isEmpty()) {			
				regpagpix.add(id_cobranca + ";" + codigo_pix.replace("Cod.PIX:", "") + ";" + id_cobranca+".bmp" + ";" + ";" + ";");			
		}
		
		File input = new File(caminhos[0] + id_cobranca + ".png");
		System.out.println(caminhos[0] + id_cobranca + ".png");
		BufferedImage image = ImageIO.read(input);	    
		output = new File(caminhos[1] + id_cobranca + ".bmp");
		System.out.println(caminhos[1] + id_cobranca + ".bmp");
		ImageIO.write(image, "bmp", output);
		
		File arquivo = new File("pix.log");
		if (arquivo.exists()) {
			List<String> lista = new ArrayList<>();		
			DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");   
			Date date = new Date();
			lista.add("QRcode: " + id_cobranca + " - " + dateFormat.format(date));									
			Files.write(Paths.get(arquivo.getPath()), lista, StandardOpenOption.APPEND);								
		}
	}
	
	/**
	 * Strips separators, then rejects lengths other than 11 and all-equal digits. It computes both
	 * mod-11 check digits and compares them with positions 9 and 10.
	 */
	public boolean isCPF(String CPF) {			
		// considera-se erro CPF's formados por uma sequencia de numeros iguais
		CPF = removeCaracteresEspeciais(CPF);
		
		if (CPF.equals("00000000000") || CPF.equals("11111111111") ||
			CPF.equals("22222222222") || CPF.equals("33333333333") ||
			CPF.equals("44444444444") || CPF.equals("55555555555") ||
			CPF.equals("66666666666") || CPF.equals("77777777777") ||
			CPF.equals("88888888888") || CPF.equals("99999999999") ||
			(CPF.length() != 11)) {
			
				return(false);
		}
		
		char dig10, dig11;
		int sm, i, r, num, peso;
		
		// "try" - protege o código para eventuais erros de conversao de tipo (int)
		   try {
		   // Calculo do 1o. Digito Verificador
		      sm = 0;
		      peso = 10;
		      // The first digit weighs the first nine digits from 10 down to 2. For example, a sum
		      // of 295 gives 295 % 11 = 9, so r = 2 and the digit is '2'.
		      for (i=0; i<9; i++) {              
		      // converte o i-ésimo caractere do CPF em um numero:
		      // por exemplo, transforma o caractere '0' no inteiro 0         
		      // (48 eh a posição de '0' na tabela ASCII)         
		        num = CPF.charAt(i) - 48; 
		        sm = sm + (num * peso);
		        peso = peso - 1;
		     }
			
		      r = 11 - (sm % 11);
		      // Remainders 0 and 1 give r = 11 and r = 10, and both map to the digit '0'.
		      if ((r == 10) || (r == 11))
		         dig10 = '0';
		      else dig10 = (char)(r + 48); // converte no respectivo caractere numerico
		
		// Calculo do 2o. Digito Verificador
		      sm = 0;
		      // The second digit repeats the method over ten digits, including the first check
		      // digit, with weights from 11 down to 2.
		      peso = 11;
		      for(i=0; i<10; i++) {
		        num = CPF.charAt(i) - 48;
		        sm = sm + (num * peso);
		        peso = peso - 1;
		     }
			
		      r = 11 - (sm % 11);
		      if ((r == 10) || (r == 11))
		         dig11 = '0';
		      else dig11 = (char)(r + 48);
		
		// Verifica se os digitos calculados conferem com os digitos informados.
		      if ((dig10 == CPF.charAt(9)) && (dig11 == CPF.charAt(10)))
		         return(true);
		      else return(false);
		   } catch (InputMismatchException erro) {
		        return(false);
		   }
	}
	
	/**
	 * Removes only '.', '-' and '/', so a space or other character remains and makes the length
	 * check in isCPF fail.
	 */
	private String removeCaracteresEspeciais(String doc){  
		if(doc.contains(".")){  
			doc = doc.replace(".", "");  
		}  
		if(doc.contains("-")){  
			doc = doc.replace("-", "");  
		}  
		if(doc.contains("/")){  
			doc = doc.replace("/", "");  
		}
		return doc;  
	} 
	
	/**
	 * Compares full Date instants: the result is true when hoje is before or equal to vencimento,
	 * and false only when hoje is strictly after it.
	 */
	public boolean verificavencimento(Date hoje, Date vencimento) {
		boolean data;
		if (hoje.before(vencimento)) {
			data = true;
		}else if (hoje.after(vencimento)) {
			data = false;
			
		}else{
			data = true;
		}
		return data;
	}
}
