/*
 * Runs one import: loads settings, obtains an authorization token, then drives TableImporter
 * through a fixed order of calls. The order is create area, request an upload location, optionally
 * build field definitions, upload the file to the returned URI, commit it, then import using the
 * committed file id. Each step feeds the next, so reordering breaks the chain. Settings come from
 * JVM system properties first, then from the properties file named by the first argument.
 */
package br.com.quabelix;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Optional;
import java.util.UUID;

public class Main {

    public static void main(String[] args) throws IOException {
	System.out.println("Senior Table Import - Version 2.0.0");
	CaselessProperties prop = new CaselessProperties();
	// With no argument the file is skipped, so every required setting must then come from system
	// properties or startup fails.
	if (args.length > 0) {
	    String fileNameProperties = args[0];
	    File propertiesfile = new File(fileNameProperties);
	    if (!propertiesfile.exists()) {
		throw new FileNotFoundException(String.format(
			"O arquivo com os parÃ¢metros nÃ£o foi encontrado, coloque o arquivo "+fileNameProperties+" no caminho %s",
			propertiesfile.getAbsolutePath()));
	    }
	    try (FileReader reader = new FileReader(propertiesfile)) {
		prop.load(reader);
	    } catch (IllegalArgumentException e) {
		// Malformed properties content is rethrown with a hint to double the backslashes in
		// Windows paths.
		throw new RuntimeException(
			"Erro ao ler arquivo de propriedades, verifique se Ã© um arquivo de propriedades vÃ¡lido, por exemplo, na propriedade tablename Ã© necessÃ¡rio informar barras duplas no caminho do arquivo, ex: c:\\\\Users\\\\Usuario\\\\Desktop\\\\arquivo.csv",
			e);
	    }
	    System.out.println(String.format("Lendo configuraÃ§Ãµes do arquivo '%s'...", fileNameProperties));
	}

	final String enviromentUrl = getProperty("enviroment.url", prop, "https://platform.quabelix.com.br/");
	final String csvDelimiter = getProperty("csv.delimiter", prop, ",");
	final String useSemicolonDelimited = getProperty("semicolonDelimited", prop, "false");
	// Only the exact text "true" switches to ";"; any other value keeps csv.delimiter, which
	// defaults to ",".
	final String delimiter = "true".equals(useSemicolonDelimited) ? ";" : csvDelimiter;
	final String tenantName = getProperty("tenantname", prop);

	TableImporter importer = new TableImporter(enviromentUrl);

	// Fresh random id for this run, passed when requesting the upload location.
	String id = UUID.randomUUID().toString();

	String tableName = getProperty("tablename", prop);
	File file = new File(getProperty("file", prop));

	// The empty default makes authorization optional; an absent or empty value falls through to
	// login, where accesskey and secret become mandatory.
	String authorization = getProperty("authorization", prop, "");
	if (authorization != null && !authorization.isEmpty()) {
	    System.out.println("Utilizando o token de autenticaÃ§Ã£o 'authorization'.");
	} else {
	    String accessKey = getProperty("accesskey", prop);
	    String secret = getProperty("secret", prop);
	    System.out.println("Efetuando o login com accessKey e secret.");
	    authorization = importer.login(accessKey, secret, tenantName);
	}

	if (!importer.createArea(authorization)) {
	    throw new RuntimeException("Erro ao criar ou acessar Ã¡rea de upload do arquivos.");
	}
	
	// The result is positional: index 0 is the file id, 1 the file name, 2 the upload URI and 3
	// the version, all used below.
	final String[] requestUpload = importer.requestUploadLocation(id, file.getName(), authorization);
	final String fileId = requestUpload[0];
	final String fileName = requestUpload[1];
	final String uri = requestUpload[2];
	final String version = requestUpload[3];
	// Stays null when the table already exists, and is passed as-is to importTable.
	String fields = null; 
	if (!importer.checkTableExists(tableName, authorization)) {
		// tabledefinition is required only when the table is missing.
		File tableDefinition = new File(getProperty("tabledefinition",prop));
		System.out.println(String.format("Tabela '%s' nÃ£o encontrada. SerÃ¡ criada durante a importaÃ§Ã£o.", tableName));
		fields = importer.createFieldsFromCSV(file, tableDefinition, delimiter);
	}
	importer.uploadFile(uri, file);
	// Commit must follow the upload; its first element is the id importTable expects.
	final String[] commitFile = importer.commitFile(fileId, fileName, version, authorization);
	final String commitFileId = commitFile[0];
	StringBuffer sb = new StringBuffer();
	sb.append("enviromentUrl.....: ").append(enviromentUrl).append("\n");
	sb.append("tableName.........: ").append(tableName).append("\n");
	sb.append("fileName..........: ").append(fileName).append("\n");
	System.out.println(sb.toString());
	importer.importTable(tableName, commitFileId, fileName, delimiter, authorization, fields);
    }

    // System properties take precedence over the properties file
    private static String getProperty(String key, CaselessProperties properties, String defaultValue) {
	// A system property wins even when empty, since only null falls back to the file.
	String value = System.getProperty(key);
	if (value == null) {
	    // A null default marks the key as mandatory: absent from both sources, it raises
	    // IllegalArgumentException naming the key.
	    if (defaultValue == null) {
		return Optional.ofNullable((String) properties.get(key))
			.orElseThrow(() -> new IllegalArgumentException("Propriedade nÃ£o informada : " + key));
	    } else {
		return properties.getProperty(key, defaultValue);
	    }
	} else {
	    return value;
	}
    }

    private static String getProperty(String key, CaselessProperties properties) {
	return getProperty(key, properties, null);
    }
}
