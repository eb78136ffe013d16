/*
 * STAND-IN for the platform's REST services that the table importer (table-importer) calls: login
 * with key, blob service (createArea, requestUpload, upload PUT, commitFile) and tables
 * (getEntityByName, importTableFields). It is not the platform; it keeps its tables in memory
 * while it runs, listens on localhost only, and is started with: PORT ACCESSKEY SECRET.
 */
package stubs.platform;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class PlatformStub {

    private static final String BRIDGE = "/t/quabelix.com.br/bridge/1.0/";
    private static final String LOGIN = BRIDGE + "anonymous/rest/platform/authentication/actions/loginWithKey";
    private static final String BLOB = BRIDGE + "rest/platform/blob_service/actions/";
    private static final String ECM = BRIDGE + "rest/platform/ecm_form/";
    private static final String UPLOAD = "/upload/";

    private final HttpServer server;
    private final String accessKey;
    private final String secret;
    private final Set<String> authorizations = ConcurrentHashMap.newKeySet();
    /** Files by targetObjectId, and the same files by the key of their upload uri. */
    private final Map<String, JSONObject> files = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> uploads = new ConcurrentHashMap<>();
    /** Tables by name: {"name": ..., "fields": [{"name", "type"}], "rows": [{column: value}]}. */
    public final Map<String, JSONObject> tables = new ConcurrentHashMap<>();

    public PlatformStub(int port, String accessKey, String secret) throws IOException {
        this.accessKey = accessKey;
        this.secret = secret;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        PlatformStub stub = new PlatformStub(Integer.parseInt(args[0]), args[1], args[2]);
        stub.start();
        System.out.println("Platform stand-in at " + stub.getUrl());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The value for enviroment.url. */
    public String getUrl() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        try {
            if ("PUT".equals(exchange.getRequestMethod()) && path.startsWith(UPLOAD)) {
                JSONObject file = uploads.get(path.substring(UPLOAD.length()));
                if (file == null) {
                    throw new Failure(404, "Unknown upload location " + path);
                }
                file.put("content", new String(body, StandardCharsets.UTF_8));
                reply(exchange, 200, new JSONObject());
                return;
            }
            JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
            if (path.equals(LOGIN)) {
                reply(exchange, 200, login(request));
                return;
            }
            if (!authorizations.contains(String.valueOf(exchange.getRequestHeaders().getFirst("authorization")))) {
                throw new Failure(401, "Not authorized");
            }
            switch (path) {
            case BLOB + "createArea":
                reply(exchange, 200, new JSONObject().put("success", true));
                break;
            case BLOB + "requestUpload":
                reply(exchange, 200, requestUpload(request));
                break;
            case BLOB + "commitFile":
                reply(exchange, 200, commitFile(request));
                break;
            case ECM + "queries/getEntityByName":
                reply(exchange, 200, new JSONObject().put("result", Objects.requireNonNullElse(tables.get(request.getString("name")), JSONObject.NULL)));
                break;
            case ECM + "actions/importTableFields":
                reply(exchange, 200, importTableFields(request));
                break;
            default:
                throw new Failure(404, "Unknown service " + path);
            }
        } catch (Failure f) {
            reply(exchange, f.status, new JSONObject().put("message", f.getMessage()));
        } catch (RuntimeException e) {
            reply(exchange, 400, new JSONObject().put("message", String.valueOf(e.getMessage())));
        }
    }

    private JSONObject login(JSONObject request) {
        if (!accessKey.equals(request.optString("accessKey")) || !secret.equals(request.optString("secret"))) {
            throw new Failure(401, "Invalid access key or secret");
        }
        String token = UUID.randomUUID().toString();
        authorizations.add("bearer " + token);
        JSONObject jsonToken = new JSONObject().put("token_type", "bearer").put("access_token", token);
        return new JSONObject().put("jsonToken", jsonToken.toString());
    }

    private JSONObject requestUpload(JSONObject request) {
        String key = UUID.randomUUID().toString();
        JSONObject file = new JSONObject()
                .put("targetObjectId", request.getString("targetObjectId"))
                .put("fileName", request.getString("fileName"))
                .put("version", "1")
                .put("location", new JSONObject().put("uri", getUrl() + UPLOAD.substring(1) + key));
        files.put(file.getString("targetObjectId"), file);
        uploads.put(key, file);
        return file;
    }

    private JSONObject commitFile(JSONObject request) {
        JSONObject file = files.get(request.getString("targetObject"));
        if (file == null || !file.has("content")) {
            throw new Failure(400, "File " + request.getString("targetObject") + " was not uploaded");
        }
        file.put("committed", true);
        return new JSONObject().put("targetObject", file.getString("targetObjectId")).put("location", file.getJSONObject("location"));
    }

    private synchronized JSONObject importTableFields(JSONObject request) {
        String name = request.getString("entityName");
        JSONObject file = files.get(request.getString("fileId"));
        if (file == null || !file.optBoolean("committed")) {
            throw new Failure(400, "File " + request.getString("fileId") + " was not committed");
        }
        JSONObject table = tables.get(name);
        if (table == null) {
            if (!request.has("fields")) {
                throw new Failure(400, "Table " + name + " does not exist and no fields were given");
            }
            table = new JSONObject().put("name", name).put("fields", request.getJSONArray("fields")).put("rows", new JSONArray());
        }
        Map<String, String> types = new HashMap<>();
        JSONArray fields = table.getJSONArray("fields");
        String[] columns = new String[fields.length()];
        for (int i = 0; i < fields.length(); i++) {
            columns[i] = fields.getJSONObject(i).getString("name");
            types.put(columns[i], fields.getJSONObject(i).getString("type"));
        }
        String delimiter = Pattern.quote(request.getString("delimiter"));
        String[] lines = file.getString("content").split("\r?\n");
        int first = 0;
        if (request.optBoolean("firstLineWithHeaders")) {
            columns = lines[0].split(delimiter, -1);
            first = 1;
            for (String column : columns) {
                if (!types.containsKey(column)) {
                    throw new Failure(400, "Column " + column + " is not a field of table " + name);
                }
            }
        }
        JSONArray rows = new JSONArray();
        for (int l = first; l < lines.length; l++) {
            if (lines[l].isEmpty()) {
                continue;
            }
            String[] values = lines[l].split(delimiter, -1);
            JSONObject row = new JSONObject();
            for (int c = 0; c < columns.length; c++) {
                String value = c < values.length ? values[c] : "";
                try {
                    row.put(columns[c], convert(value, types.get(columns[c])));
                } catch (IllegalArgumentException e) {
                    throw new Failure(400, String.format("Invalid %s value '%s' at line %d, column %s", types.get(columns[c]), value, l + 1, columns[c]));
                }
            }
            rows.put(row);
        }
        rows.forEach(table.getJSONArray("rows")::put);
        tables.put(name, table);
        System.out.printf("Import into %s: %d rows added, %d rows in all%n", name, rows.length(), table.getJSONArray("rows").length());
        return new JSONObject().put("success", true);
    }

    private static Object convert(String value, String type) {
        if (value.isEmpty()) {
            return JSONObject.NULL;
        }
        switch (type) {
        case "Integer":
            return Long.parseLong(value.trim());
        case "Double":
            return Double.parseDouble(value.trim());
        case "Boolean":
            if (!value.trim().equalsIgnoreCase("true") && !value.trim().equalsIgnoreCase("false")) {
                throw new IllegalArgumentException(value);
            }
            return Boolean.parseBoolean(value.trim());
        default:
            return value;
        }
    }

    private static void reply(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static class Failure extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
