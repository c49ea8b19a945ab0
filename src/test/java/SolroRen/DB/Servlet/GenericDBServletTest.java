package SolroRen.DB.Servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import SolroRen.DB.DBHelper.GenericDBHelper;
import SolroRen.DB.Example.Example;
import SolroRen.DB.TestDB;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Jobs W1-W6 over HTTP, the servlet hosted by Jetty, against MariaDB
 */
class GenericDBServletTest {

  static Server server;
  static String base;
  static final HttpClient client = HttpClient.newHttpClient();

  @BeforeAll
  static void start()
      throws Exception {
    // The procedure gives two result sets, CONCAT(who, times) and times * 2, so tests can check
    // both the binding by name and the multiple sets.
    TestDB.run("DROP TABLE IF EXISTS servlet_item",
        "CREATE TABLE servlet_item (id INT AUTO_INCREMENT PRIMARY KEY,"
            + " name VARCHAR(50), city VARCHAR(50))",
        "DROP PROCEDURE IF EXISTS servlet_proc",
        "CREATE PROCEDURE servlet_proc(IN who VARCHAR(50), IN times INT)"
            + " BEGIN SELECT CONCAT(who, times) AS said;"
            + " SELECT times * 2 AS twice; END");
    // Port 0 lets the system pick a free port; the real port is read from the connector after
    // start.
    server = new Server(0);
    ServletContextHandler context = new ServletContextHandler();
    // The same servlet class is mapped twice, each holder with its own init parameters.
    ServletHolder on = context.addServlet(GenericDBServlet.class, "/api/db/*");
    on.setInitParameter("DBConnectionString", Example.URL);
    ServletHolder off = context.addServlet(GenericDBServlet.class, "/off/*");
    off.setInitParameter("DBConnectionString", Example.URL);
    for (String method : new String[] { "enableSelect", "enableInsert",
        "enableUpdate", "enableDelete" }) {
      off.setInitParameter(method, "false");
    }
    server.setHandler(context);
    server.start();
    base = "http://localhost:"
        + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
  }

  @AfterAll
  static void stop()
      throws Exception {
    server.stop();
  }

  @BeforeEach
  void seed()
      throws Exception {
    // TRUNCATE restarts the ids, so ann, bob and cy are 1 to 3 and later inserts get 4 and 5.
    TestDB.run("TRUNCATE TABLE servlet_item",
        "INSERT INTO servlet_item (name, city) VALUES"
            + " ('ann', 'Oslo'), ('bob', NULL), ('cy', NULL)");
  }

  static JSONObject call(String method, String path, String body)
      throws Exception {
    // A null body sends none; the switched-off test sends a body even with GET.
    HttpResponse<String> response = client.send(
        HttpRequest.newBuilder(URI.create(base + path)).method(method,
            body == null ? HttpRequest.BodyPublishers.noBody()
                : HttpRequest.BodyPublishers.ofString(body)).build(),
        HttpResponse.BodyHandlers.ofString());
    JSONObject json = new JSONObject(response.body());
    assertEquals(response.statusCode(), json.getInt("code"));
    return json;
  }

  /**
   * URL-encodes the JSON query into the q parameter, the form the tests send selects and deletes
   * in.
   */
  static String q(String json) {
    return "?q=" + URLEncoder.encode(json, StandardCharsets.UTF_8);
  }

  static String names(JSONObject json) {
    JSONArray rows = json.getJSONObject("response").getJSONArray("data");
    StringBuilder names = new StringBuilder();
    for (int i = 0; i < rows.length(); i++) {
      names.append(rows.getJSONObject(i).getString("name")).append(' ');
    }
    return names.toString().trim();
  }

  @Test
  void selectsByWhereWithNullsAndPages()
      throws Exception {
    String path = "/api/db/servlet_item";
    // Both where keys must match, and only ann has both.
    assertEquals("ann", names(call("GET", path
        + q("{\"$where\":{\"name\":\"ann\",\"city\":\"Oslo\"}}"), null)));
    // A JSON null in $where is expected to match NULL columns, giving bob and cy.
    assertEquals("bob cy",
        names(call("GET", path + q("{\"$where\":{\"city\":null}}"), null)));
    // Size 2 and page 2 give offset (2-1)*2 = 2, so only the third row, cy, while total still
    // counts all 3.
    JSONObject page = call("GET", path + q("{\"$size\":2,\"$page\":2}"), null);
    assertEquals("cy", names(page));
    assertTrue(new JSONObject("{\"total\":3,\"size\":2,\"page\":2}")
        .similar(page.getJSONObject("response").getJSONObject("page")));
    // No row matches, so the response field is expected to be JSON null.
    assertTrue(call("GET", path + q("{\"$where\":{\"name\":\"zed\"}}"), null)
        .isNull("response"));
  }

  @Test
  void callsProcedureWithNamedParametersInAnyOrder()
      throws Exception {
    // The same answer is expected whatever the order or letter case of the query parameters.
    for (String query : new String[] { "?who=zoe&times=3", "?TIMES=3&who=zoe" }) {
      JSONObject answer = call("GET", "/api/db/sp/servlet_proc" + query, null);
      assertEquals("zoe3", answer.getJSONObject("response")
          .getJSONArray("data").getJSONObject(0).getString("said"));
    }
  }

  @Test
  void insertsRowsAndAnswersTheirKeys()
      throws Exception {
    // PUT with an array inserts each row; the keys 4 and 5 follow the three seeded rows.
    JSONObject answer = call("PUT", "/api/db/servlet_item",
        "[{\"name\":\"di\"},{\"name\":\"ed\",\"city\":\"Rome\"}]");
    assertEquals("[4,5]", answer.getJSONArray("response").toString());
    assertEquals("ed", names(call("GET", "/api/db/servlet_item"
        + q("{\"$where\":{\"id\":5,\"city\":\"Rome\"}}"), null)));
  }

  @Test
  void updatesTheRowsOfItsWhere()
      throws Exception {
    // POST sets city on the rows its $where picks, here the single row bob.
    assertEquals(1, call("POST", "/api/db/servlet_item",
        "{\"city\":\"Rome\",\"$where\":{\"name\":\"bob\"}}").getInt("response"));
    assertEquals("bob", names(call("GET", "/api/db/servlet_item"
        + q("{\"$where\":{\"city\":\"Rome\"}}"), null)));
    // cy is now the only row left with a NULL city.
    assertEquals("cy", names(call("GET", "/api/db/servlet_item"
        + q("{\"$where\":{\"city\":null}}"), null)));
  }

  @Test
  void deletesTheRowsOfItsWhere()
      throws Exception {
    // For DELETE the q object itself is the where, with no $where key.
    assertEquals(1, call("DELETE", "/api/db/servlet_item"
        + q("{\"name\":\"cy\"}"), null).getInt("response"));
    assertEquals("ann bob", names(call("GET", "/api/db/servlet_item", null)));
  }

  @Test
  void switchedOffMethodsAnswerInvalidMethod()
      throws Exception {
    for (String method : new String[] { "GET", "PUT", "POST", "DELETE" }) {
      // Every switched-off method is expected to answer 500 with the message Invalid method.
      JSONObject answer = call(method, "/off/servlet_item", "[]");
      assertEquals(500, answer.getInt("code"));
      assertEquals("Invalid method", answer.getString("message"));
    }
  }

  @Test
  void errorsAnswer500WithTheirMessageQuoted()
      throws Exception {
    // A $size that is not a number fails to parse, and the error message, naming the key in
    // quotes, is expected back.
    JSONObject bad = call("GET", "/api/db/servlet_item"
        + q("{\"$size\":\"many\"}"), null);
    assertEquals(500, bad.getInt("code"));
    assertTrue(bad.getString("message").contains("\"$size\""));
    // An unknown table fails in the database, and its message is expected to name the table.
    JSONObject unknown = call("GET", "/api/db/no_such_table", null);
    assertEquals(500, unknown.getInt("code"));
    assertTrue(unknown.getString("message").contains("no_such_table"));
  }

  @Test
  void procedureGivesEveryResultSetAndForgetsItsParameters()
      throws Exception {
    try (GenericDBHelper helper = new GenericDBHelper(Example.URL)) {
      // Parameters are added in the opposite order to the procedure's declaration; binding by name
      // still gives al2.
      helper.addParameter("times", 2);
      helper.addParameter("who", "al");
      JSONArray sets = helper.executeToJson("servlet_proc", null)
          .getJSONArray("data");
      // Both result sets appear, in the order the procedure returns them.
      assertEquals("[[{\"said\":\"al2\"}],[{\"twice\":4}]]", sets.toString());
      // The first call cleared the parameters, so this call binds none against a two-parameter
      // procedure and fails.
      assertThrows(Exception.class,
          () -> helper.executeToJson("servlet_proc", null));
    }
  }
}
