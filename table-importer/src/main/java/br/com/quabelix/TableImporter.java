/*
 * Drives a table import against a remote platform over HTTP. It logs in with an access key to get
 * an authorization header value, then uses a blob service to reserve an upload location, upload a
 * file's bytes and commit them. It can also check whether a named table exists, turn a CSV header
 * plus a field-definition file into a JSON field list, and post the import request. Each request
 * method opens and closes its own HTTP client, and the only shared state is the base URL fixed at
 * construction. The string login returns matches the authorization argument the other request
 * methods send, and createFieldsFromCSV yields text in the form importTable's fields argument
 * takes.
 */
package br.com.quabelix;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.json.JSONObject;

public class TableImporter {

    private static final String DOCUMENTATION_URL = "https://dev.quabelix.com.br/documentacao/tabelas/importacao-de-dados-agendada/";
    private static final String PLATFORM_URL = "https://platform.quabelix.com.br/";

    /**
     * These paths have no leading slash and are appended directly to the base URL, so the base
     * must end with a slash, as the default one does.
     */
    private static final String LOGIN_WITHKEY_URL = "t/quabelix.com.br/bridge/1.0/anonymous/rest/platform/authentication/actions/loginWithKey";
    private static final String REQUEST_UPLOAD_URL = "t/quabelix.com.br/bridge/1.0/rest/platform/blob_service/actions/requestUpload";
    private static final String CREATE_AREA_URL = "t/quabelix.com.br/bridge/1.0/rest/platform/blob_service/actions/createArea";
    private static final String REQUEST_COMMITFILE_URL = "t/quabelix.com.br/bridge/1.0/rest/platform/blob_service/actions/commitFile";
    private static final String ENTITYBYNAME_URL = "t/quabelix.com.br/bridge/1.0/rest/platform/ecm_form/queries/getEntityByName";
    private static final String IMPORT_TABLE_URL = "t/quabelix.com.br/bridge/1.0/rest/platform/ecm_form/actions/importTableFields";
    
    /**
     * The request-body templates are filled by String.format in placeholder order. The upload
     * request names its target key targetObjectId while the commit request names it targetObject.
     */
    private static final String LOGIN_WITHKEY_INPUT = "{\"accessKey\": \"%s\",\"secret\": \"%s\", \"tenantName\": \"%s\"}";
    private static final String REQUEST_UPLOAD_INPUT = "{\"domainName\": \"platform\",\"serviceName\": \"ecm_form\",\"areaSecret\": \"ECMSecret\",\"targetObjectId\": \"%s\",\"fileName\": \"%s\",\"requirements\": [\"External\"]}";
    private static final String COMMITFILE_INPUT = "{\"domainName\": \"platform\",\"serviceName\": \"ecm_form\",\"areaSecret\": \"ECMSecret\",\"targetObject\": \"%s\",\"fileName\": \"%s\", \"version\": \"%s\", \"release\": \"true\"}";
    private static final String CREATE_AREA = "{\"domainName\": \"platform\",\"serviceName\": \"ecm_form\", \"areaSecret\": \"ECMSecret\"}";

    /**
     * The error templates are filled positionally. ERROR_UPLOAD_BLOB_SERVICE takes a status code
     * and reason phrase and is shared by the upload, request-upload and commit calls. ERROR_IMPORT
     * takes the request URI, status code, reason phrase and the server's message.
     */
    private static final String ERROR_LOGIN = "Erro ao conectar '%s', verifique o usu\u00c3\u00a1rio e senha, c\u00c3\u00b3digo de erro: %s - mensagem: %s";
    private static final String ERROR_UPLOAD_BLOB_SERVICE = "Erro ao efetuar upload do arquivo no Blob Service, c\u00c3\u00b3digo de erro: %s - mensagem: %s";
    private static final String ERROR_CREATE_AREA = "Erro ao criar \u00c3\u00a1rea do upload do arquivo no Blob Service, c\u00c3\u00b3digo de erro: %s - mensagem: %s";
    private static final String ERROR_IMPORT = "Erro ao efetuar importa\u00c3\u00a7\u00c3\u00a3o '%s', c\u00c3\u00b3digo de erro: %s %s - mensagem: %s";

    /**
     * When null, getBaseUrl falls back to PLATFORM_URL. Otherwise this value is used as given, so
     * it needs its own trailing slash.
     */
    private final String enviroment;

    public TableImporter(String enviroment) {
        this.enviroment = enviroment;
    }

    private String getLoginUrl() {
        return getBaseUrl() + LOGIN_WITHKEY_URL;
    }

    private String getRequestUploadUrl() {
        return getBaseUrl() + REQUEST_UPLOAD_URL;
    }

    private String getRequestCreateAreaUrl() {
        return getBaseUrl() + CREATE_AREA_URL;
    }

    private String getCommitFileUrl() {
        return getBaseUrl() + REQUEST_COMMITFILE_URL;
    }

    private String getImportTableUrl() {
        return getBaseUrl() + IMPORT_TABLE_URL;
    }

    private String getBaseUrl() {
        return (enviroment != null) ? enviroment : PLATFORM_URL;
    }
    
    /**
     * Posts the import request for a file already committed to the blob service, marking the first
     * line as headers. The fields text is inserted raw as a JSON value, so it must already be a
     * JSON array, such as createFieldsFromCSV returns. When it is null or empty, the fields key is
     * left out entirely.
     */
    void importTable(String tableName, String fileId, String fileName, String delimiter, String authorization, String fields) {
      
        try (CloseableHttpClient httpClient = HttpClients.custom()
                .build()) {

            HttpPost request = new HttpPost(getImportTableUrl());
            StringBuilder sb = new StringBuilder();
            sb.append("{");
            sb.append("  \"entityName\": \"").append(tableName).append("\", ");
            sb.append("  \"fileId\": \"").append(fileId).append("\", ");
            sb.append("  \"fileName\": \"").append(fileName).append("\", ");
            sb.append("  \"delimiter\": \"").append(delimiter).append("\", ");
            if ((fields != null) && (!fields.isEmpty())) {
                // The trailing comma is always valid here because firstLineWithHeaders is always
                // appended after it.
                sb.append("  \"fields\": ").append(fields).append(", ");
            }
            sb.append("  \"firstLineWithHeaders\": true ");
            sb.append("}");
            
            StringEntity params = new StringEntity(sb.toString(), StandardCharsets.UTF_8);
                    
            request.addHeader("content-type", "application/json");
            request.setEntity(params);
            request.setHeader("authorization", authorization);
            try (CloseableHttpResponse httpResponse = httpClient.execute(request)) {
                // For a status of 400 or above, the error body is parsed for its message key. If
                // that key is absent, JSONObject.get throws JSONException instead of the formatted
                // RuntimeException.
                if (httpResponse.getStatusLine().getStatusCode() >= 400) {
                    throw new RuntimeException(String.format(ERROR_IMPORT, request.getURI().toString(), httpResponse.getStatusLine().getStatusCode(), httpResponse.getStatusLine().getReasonPhrase(), readResponse(httpResponse).get("message")));
                } else {
                    // The success line prints only after the body parses as a JSON object. A
                    // non-JSON body makes readResponse throw JSONException first.
                    if (readResponse(httpResponse) != null) {
                        System.out.println("Importa\u00c3\u00a7\u00c3\u00a3o iniciada com sucesso, o usu\u00c3\u00a1rio admin ir\u00c3\u00a1 receber uma notifica\u00c3\u00a7\u00c3\u00a3o na plataforma G7 quando o processo for conclu\u00c3\u00addo.");
                    }
                }
            }

        } catch (IOException e) {
            throw new RuntimeException(e);
        }

    }   

    /**
     * PUTs the whole file to the given URI, such as the location URI returned by
     * requestUploadLocation. No authorization header is sent here. Every failure, including a
     * missing file, surfaces as BlobServiceException.
     */
    void uploadFile(String uri, File file) {
       
        
        try (CloseableHttpClient httpClient = HttpClients.custom()
                .build()) {

            HttpPut httpPut = new HttpPut(uri);
            int b;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            // The FileInputStream constructor throws FileNotFoundException before the try block,
            // so the finally block only closes a stream that actually opened.
            BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
            try {
                // The file is read one byte at a time into memory, so the request body holds the
                // entire file. An empty file gives a zero-length body.
                while ((b = bis.read()) != -1) {
                    baos.write(b);
                }
            } finally {
                bis.close();
            }

            ByteArrayEntity byteArrayEntity = new ByteArrayEntity(baos.toByteArray());
            // Turning chunking off makes the client send a Content-Length taken from the byte
            // array instead of chunked transfer encoding.
            byteArrayEntity.setChunked(false);
            httpPut.setEntity(byteArrayEntity);

            HttpClientContext httpContext = HttpClientContext.create();
            try (CloseableHttpResponse httpResponse = httpClient.execute(httpPut, httpContext)) {
                if (httpResponse.getStatusLine().getStatusCode() >= 400) {
                    throw new BlobServiceException(String.format(ERROR_UPLOAD_BLOB_SERVICE, httpResponse.getStatusLine().getStatusCode(), httpResponse.getStatusLine().getReasonPhrase()));
                }
            }
        } catch (IOException ioex) {
            throw new BlobServiceException(ioex);
        }

    }

    /**
     * Asks the blob service to create its upload area from a fixed body and returns the response's
     * success flag. JSONObject.getBoolean throws JSONException if that flag is missing. HTTP and
     * I/O failures are both raised as AuthException.
     */
    boolean createArea(String authorization) {
       
        try (CloseableHttpClient httpClient = HttpClients.custom()
                .build()) {

            HttpPost request = new HttpPost(getRequestCreateAreaUrl());
            StringEntity params = new StringEntity(CREATE_AREA);
            request.addHeader("content-type", "application/json");
            request.addHeader("authorization", authorization);
            request.setEntity(params);
            try (CloseableHttpResponse httpResponse = httpClient.execute(request)) {
                if (httpResponse.getStatusLine().getStatusCode() >= 400) {
                    throw new AuthException(String.format(ERROR_CREATE_AREA, httpResponse.getStatusLine().getStatusCode(), httpResponse.getStatusLine().getReasonPhrase()));
                }
                JSONObject jsonObject = readResponse(httpResponse);
                return jsonObject.getBoolean("success");
            }

        } catch (IOException e) {
            throw new AuthException(e);
        }

    }

    /**
     * Reserves an upload slot for the given target id and file name. The returned array has a
     * fixed order: index 0 is targetObjectId, 1 is fileName, 2 is the nested location.uri and 3 is
     * version. Callers must index it in that order.
     */
    String[] requestUploadLocation(String id, String fileName, String authorization) {
   
        try (CloseableHttpClient httpClient = HttpClients.custom()
                .build()) {

            HttpPost request = new HttpPost(getRequestUploadUrl());
            StringEntity params = new StringEntity(String.format(REQUEST_UPLOAD_INPUT, id, fileName), StandardCharsets.UTF_8);
            request.addHeader("content-type", "application/json");
            request.addHeader("authorization", authorization);
            request.setEntity(params);
            try (CloseableHttpResponse httpResponse = httpClient.execute(request)) {
                if (httpResponse.getStatusLine().getStatusCode() >= 400) {
                    throw new AuthException(String.format(ERROR_UPLOAD_BLOB_SERVICE, httpResponse.getStatusLine().getStatusCode(), httpResponse.getStatusLine().getReasonPhrase()));
                }
                JSONObject jsonObject = readResponse(httpResponse);
                JSONObject jsonObjectLocation = jsonObject.getJSONObject("location");
                return new String[]{jsonObject.getString("targetObjectId"), jsonObject.getString("fileName"), jsonObjectLocation.getString("uri"), jsonObject.getString("version")};
            }

        } catch (IOException e) {
            throw new AuthException(e);
        }

    }

    /**
     * Commits an uploaded file version. It returns the response's targetObject at index 0 and the
     * nested location.uri at index 1. Any missing key makes the org.json getters throw
     * JSONException.
     */
    String[] commitFile(String fileId, String fileName, String version, String authorization) {
 
        try (CloseableHttpClient httpClient = HttpClients.custom()
                .build()) {

            HttpPost request = new HttpPost(getCommitFileUrl());
            StringEntity params = new StringEntity(String.format(COMMITFILE_INPUT, fileId, fileName, version), StandardCharsets.UTF_8);
            request.addHeader("content-type", "application/json");
            request.addHeader("authorization", authorization);
            request.setEntity(params);
            try (CloseableHttpResponse httpResponse = httpClient.execute(request)) {
                if (httpResponse.getStatusLine().getStatusCode() >= 400) {
                    throw new AuthException(String.format(ERROR_UPLOAD_BLOB_SERVICE, httpResponse.getStatusLine().getStatusCode(), httpResponse.getStatusLine().getReasonPhrase()));
                }
                JSONObject jsonObject = readResponse(httpResponse);
                JSONObject jsonObjectLocation = jsonObject.getJSONObject("location");
                return new String[]{jsonObject.getString("targetObject"), jsonObjectLocation.getString("uri")};
            }

        } catch (IOException e) {
            throw new AuthException(e);
        }

    }

    /**
     * Looks up an entity by name. The result is false when the result key is JSON null or absent,
     * since isNull is true in both cases, and true for any other value.
     */
    boolean checkTableExists(String tableName, String authorization) {
 
        try (CloseableHttpClient httpClient = HttpClients.custom()
                .build()) {

            HttpPost request = new HttpPost(getBaseUrl() + ENTITYBYNAME_URL);
            StringEntity params = new StringEntity(String.format("{ \"name\" : \"%s\" }", tableName), StandardCharsets.UTF_8);
            request.addHeader("content-type", "application/json");
            request.addHeader("authorization", authorization);
            request.setEntity(params);
            try (CloseableHttpResponse httpResponse = httpClient.execute(request)) {
                if (httpResponse.getStatusLine().getStatusCode() >= 400) {
                    throw new RuntimeException(String.format("Erro ao verificar se a tabela %s existe.", tableName));
                }
                JSONObject jsonObject = readResponse(httpResponse);
                return (!jsonObject.isNull("result"));
            }

        } catch (IOException e) {
            throw new AuthException(e);
        }

    }

    /**
     * Lines are joined with no separator. This still parses because a JSON string cannot contain a
     * raw line break. The reader uses the platform default charset, and an empty body makes the
     * JSONObject constructor throw JSONException.
     */
    private JSONObject readResponse(CloseableHttpResponse httpResponse) throws IOException {
        InputStream inputStream = httpResponse.getEntity().getContent();
        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

        StringBuilder stringBuilder = new StringBuilder();

        String bufferedStrChunk = null;

        while ((bufferedStrChunk = bufferedReader.readLine()) != null) {
            stringBuilder.append(bufferedStrChunk);
        }
        return new JSONObject(stringBuilder.toString());
    }

    /**
     * Exchanges the key, secret and tenant for an authorization header value. The response's
     * jsonToken field is itself a JSON string, so it is parsed a second time to read token_type
     * and access_token. These are joined with one space; for example, type Bearer and token abc
     * give "Bearer abc".
     */
    public String login(String accessKey, String secret, String tenant) {

        try (CloseableHttpClient httpClient = HttpClients.custom()
                .build()) {

            HttpPost request = new HttpPost(getLoginUrl());
            StringEntity params = new StringEntity(String.format(LOGIN_WITHKEY_INPUT, accessKey, secret, tenant));
            request.addHeader("content-type", "application/json");
            request.setEntity(params);
            try (CloseableHttpResponse httpResponse = httpClient.execute(request)) {
                if (httpResponse.getStatusLine().getStatusCode() >= 400) {
                    throw new AuthException(String.format(ERROR_LOGIN, request.getURI().toString(), httpResponse.getStatusLine().getStatusCode(), httpResponse.getStatusLine().getReasonPhrase()));
                }
                JSONObject jsonObject = readResponse(httpResponse);
                String jsonToken = jsonObject.getString("jsonToken");
                jsonObject = new JSONObject(jsonToken);
                String token_type = jsonObject.getString("token_type");
                String access_token = jsonObject.getString("access_token");
                return token_type + ' ' + access_token;
            } catch (IOException ioex) {
                throw new AuthException(ioex);
            }

        } catch (IOException e) {
            throw new AuthException(e);
        }

    }
    /**
     * Maps each field name to its type, one line of the definition file at a time, read as UTF-8.
     * Collectors.toMap throws IllegalStateException if two lines produce the same field name.
     * Blank lines are passed to FieldsDefinition.parse like any other line.
     */
    private Map<String, String> buildTableDefinition(File tableDefinition) throws IOException {
        return Files.readAllLines(tableDefinition.toPath(), StandardCharsets.UTF_8)
                .stream()
                .map(s -> FieldsDefinition.parse(s))
                .collect(Collectors.toMap(FieldsDefinition::getFieldName, FieldsDefinition::getFieldType));
    }
    /**
     * Builds a JSON array of name/type pairs from the CSV's header row only. The definition file
     * is read before the CSV is opened, so a bad definition fails first. An empty file or empty
     * first line returns "", which importTable treats as no fields.
     */
    public String createFieldsFromCSV(File file, File tableDefinition, String delimiter) throws IOException {
        StringBuilder fieldsJson = new StringBuilder();
        Map<String, String> fieldsDefinitionsMap = buildTableDefinition(tableDefinition);
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            //Lê a primeira linha para gerar os campos
            String line = reader.readLine();

            if (line != null && !line.isEmpty()) {
                fieldsJson.append("[");
                // The delimiter is quoted, so "|" or "." splits on that character itself. Trailing
                // empty column names are dropped from the header row.
                String[] headers = line.split(Pattern.quote(delimiter));
                for (int i = 0; i < headers.length; i++) {
                    String columnName = headers[i];
                    // Lookup is by exact header text, with no trimming or case folding. For
                    // example, a header "a;b" with delimiter ";" and definitions a→t1, b→t2 yields
                    // [{"name": "a", "type": "t1"}, {"name": "b", "type": "t2"}].
                    String type = fieldsDefinitionsMap.get(columnName);
                    if (type != null) {
                        fieldsJson.append(String.format("{\"name\": \"%s\", \"type\": \"%s\"}", columnName, type));
                    } else {
                        // The first header without a definition aborts the whole build, and the
                        // partial array is discarded.
                        throw new RuntimeException(String.format("N\u00c3\u00a3o existe tipo definido para a coluna %s. Verifique a documenta\u00c3\u00a7\u00c3\u00a3o em: %s ", columnName, DOCUMENTATION_URL));
                    }
                    // The comma separator goes only between entries, so a single-column header
                    // yields one object with no trailing comma.
                    if (i < headers.length - 1) {
                        fieldsJson.append(", ");
                    }
                }
                fieldsJson.append("]");
            }
        }
        return fieldsJson.toString();
    }

    
}
