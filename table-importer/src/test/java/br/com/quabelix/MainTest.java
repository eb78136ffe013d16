/*
 * End-to-end tests of the importer's Main entry point against a platform stub started fresh for
 * each test. Each test writes CSV, definition and properties files into a temporary directory,
 * runs Main.main on a properties file that run() prefixes with the stub's URL and tenant, then
 * inspects the tables held by the stub. The cases cover key casing, delimiters, appending to an
 * existing table, a ready authorization token, a system property overriding the file, and the
 * exceptions raised for bad credentials, missing settings, missing files and bad definitions.
 */
package br.com.quabelix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.platform.PlatformStub;

class MainTest {

    @TempDir
    Path dir;
    PlatformStub platform;

    @BeforeEach
    void start() throws IOException {
        // The stub accepts only the credentials key and secret here; a test passing secret=wrong
        // expects an AuthException.
        platform = new PlatformStub(0, "key", "secret");
        platform.start();
        // The shared definition declares five typed columns; tests reuse it even for CSVs that
        // carry only some of them.
        write("clientes.def", "id=Integer\nnome=String\nativo=Boolean\nsaldo=Double\nnascimento=Date\n");
    }

    @AfterEach
    void stop() {
        platform.stop();
    }

    @Test
    void importsIntoNewTableWithMixedCaseKeysAndPipes() throws IOException {
        write("clientes.csv", "nome|id|ativo|saldo|nascimento\nAna|1|true|10.5|1990-01-02\nBruno|2|false|3|1985-12-31\n");
        run("TableName=clientes\nFile=" + path("clientes.csv") + "\nTableDefinition=" + path("clientes.def")
                + "\nAccessKey=key\nSecret=secret\nCsv.Delimiter=|\n");

        JSONObject table = platform.tables.get("clientes");
        // Fields follow the CSV header order rather than the definition order.
        assertJson("[{\"name\":\"nome\",\"type\":\"String\"},{\"name\":\"id\",\"type\":\"Integer\"},{\"name\":\"ativo\",\"type\":\"Boolean\"},"
                + "{\"name\":\"saldo\",\"type\":\"Double\"},{\"name\":\"nascimento\",\"type\":\"Date\"}]", table.getJSONArray("fields"));
        // Row values are typed by the definition: "3" in the Double column becomes 3.0, booleans
        // are JSON booleans and dates stay as the input strings.
        assertJson("[{\"ativo\":true,\"nome\":\"Ana\",\"id\":1,\"saldo\":10.5,\"nascimento\":\"1990-01-02\"},"
                + "{\"ativo\":false,\"nome\":\"Bruno\",\"id\":2,\"saldo\":3.0,\"nascimento\":\"1985-12-31\"}]", table.getJSONArray("rows"));
    }

    @Test
    void importsIntoExistingTableWithoutDefinition() throws IOException {
        platform.tables.put("clientes", new JSONObject().put("name", "clientes")
                .put("fields", new JSONArray("[{\"name\": \"id\", \"type\": \"Integer\"}, {\"name\": \"nome\", \"type\": \"String\"}]"))
                .put("rows", new JSONArray("[{\"id\": 1, \"nome\": \"Ana\"}]")));
        write("clientes.csv", "id,nome\n2,Bruno\n3,Carla\n");
        // With lower-case keys and no definition file, the existing table's rows are extended: one
        // existing row plus two imported gives three.
        run("tablename=clientes\nfile=" + path("clientes.csv") + "\naccesskey=key\nsecret=secret\n");

        assertEquals(3, platform.tables.get("clientes").getJSONArray("rows").length());
        assertEquals("Carla", platform.tables.get("clientes").getJSONArray("rows").getJSONObject(2).get("nome"));
    }

    @Test
    void importsWithReadyTokenSemicolonsAndSystemPropertyOverride() throws IOException {
        String token = new TableImporter(platform.getUrl()).login("key", "secret", "demo");
        write("produtos.csv", "id;nome\n7;Caneta, azul\n8;Lápis\n");
        // The system property named tablename wins over tablename=ignorada in the file; it is
        // cleared in finally so it cannot leak into later tests.
        System.setProperty("tablename", "peças");
        try {
            run("tablename=ignorada\nfile=" + path("produtos.csv") + "\ntabledefinition=" + path("clientes.def")
                    + "\nauthorization=" + token + "\nsemicolonDelimited=true\n");
        } finally {
            System.clearProperty("tablename");
        }

        assertFalse(platform.tables.containsKey("ignorada"));
        // Because semicolons delimit the fields, the comma inside "Caneta, azul" remains part of
        // the value.
        assertJson("[{\"nome\":\"Caneta, azul\",\"id\":7},{\"nome\":\"Lápis\",\"id\":8}]",
                platform.tables.get("peças").getJSONArray("rows"));
    }

    @Test
    void reportsConfigurationAndDefinitionErrors() throws IOException {
        // Login fails before the missing x.csv matters, so the error carries the 401 status.
        AuthException auth = assertThrows(AuthException.class, () -> run("tablename=t\nfile=x.csv\naccesskey=key\nsecret=wrong\n"));
        assertTrue(auth.getMessage().contains("401"), auth.getMessage());

        IllegalArgumentException missing = assertThrows(IllegalArgumentException.class,
                () -> Main.main(new String[] { write("vazio.properties", "").toString() }));
        // An empty properties file fails on the tenantname setting, which the message names after
        // a colon.
        assertTrue(missing.getMessage().endsWith(": tenantname"), missing.getMessage());

        assertThrows(FileNotFoundException.class, () -> Main.main(new String[] { path("nenhum.properties") }));

        assertTrue(assertThrows(RuntimeException.class, () -> FieldsDefinition.parse("=Integer")).getMessage().contains("Campo n"));
        assertTrue(assertThrows(RuntimeException.class, () -> FieldsDefinition.parse("id=")).getMessage().contains("o tipo deste campo"));
        assertTrue(assertThrows(RuntimeException.class, () -> FieldsDefinition.parse("id=Texto")).getMessage().contains("tipo de campo Texto"));

        write("outra.csv", "id,email\n1,a@b.c\n");
        RuntimeException column = assertThrows(RuntimeException.class, () -> run("tablename=outra\nfile=" + path("outra.csv")
                + "\ntabledefinition=" + path("clientes.def") + "\naccesskey=key\nsecret=secret\n"));
        // A CSV column absent from the definition is rejected, and no table named outra is left on
        // the stub.
        assertTrue(column.getMessage().contains("tipo definido para a coluna email"), column.getMessage());
        assertNull(platform.tables.get("outra"));
    }

    private static void assertJson(String expected, JSONArray actual) {
        // JSONArray.similar compares elements in order, while objects inside are compared without
        // regard to key order.
        assertTrue(new JSONArray(expected).similar(actual), actual.toString());
    }

    private void run(String properties) throws IOException {
        // Each call overwrites import.properties, adding the stub URL and tenant so tests only
        // supply their own keys.
        Path file = write("import.properties", "enviroment.url=" + platform.getUrl() + "\ntenantname=demo\n" + properties);
        Main.main(new String[] { file.toString() });
    }

    private Path write(String name, String content) throws IOException {
        return Files.writeString(dir.resolve(name), content);
    }

    private String path(String name) {
        // Backslashes are doubled because the path is written into a properties file, where a
        // backslash starts an escape.
        return dir.resolve(name).toString().replace("\\", "\\\\");
    }
}
