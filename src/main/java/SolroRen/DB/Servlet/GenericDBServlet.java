/*
 * Serves database operations over HTTP on the table named by the path after the servlet path. GET
 * selects rows, or runs a stored procedure when the path has a slash after its first character.
 * PUT inserts rows from a JSON array body, DELETE deletes by a "q" JSON query parameter, and POST
 * updates from a JSON object body. Each verb checks its init-parameter switch and then hands an
 * anonymous Operation to responseFactory. responseFactory opens a GenericDBHelper, fills
 * operation.params with the helper and the table name, runs call, and writes a JSON envelope.
 */
package SolroRen.DB.Servlet;

import SolroRen.DB.DBHelper.GenericDBHelper;
import SolroRen.DB.DBHelper.Model.CommandTypeInfo;
import SolroRen.DB.DBHelper.Model.Operation;
import SolroRen.DB.Debugger;
import SolroRen.DB.Utility;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.map.CaseInsensitiveMap;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * HTTP REST endpoint for database operations
 */
@WebServlet(
    name = "GenericDBServlet",
    urlPatterns = { "/api/db/*" })
public class GenericDBServlet
    extends HttpServlet {

  /**
   * @see HttpServlet#doGet(HttpServletRequest req, HttpServletResponse
   * resp)
   */
  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp)
      throws IOException {
    // The switch is read from the servlet init parameters on every request; a missing parameter
    // counts as enabled.
    if (!enableSelect()) {
      buildErrorResponse(resp, new Exception("Invalid method"));
      return;
    }

    responseFactory(req, resp, new Operation<String>() {

      @Override
      public String call()
          throws Exception {
        // responseFactory sets params before calling call: index 0 is the helper and index 1 is
        // the table name.
        GenericDBHelper dbHelper = (GenericDBHelper) params[0];
        String tableName = (String) params[1];

        // check for sp
        boolean isSP = tableName.indexOf("/") > 0;
        // For the path "x/proc", indexOf gives 1, so the request is treated as a stored procedure
        // named "proc". A slash at index 0 does not count. For "a/b/c" only "b" is kept.
        if (isSP) {
          tableName = tableName.split("/")[1];
        }

        // This local map shadows the Operation's params array, which is why the helper and table
        // name are read from that array first.
        CaseInsensitiveMap params = readParameters(req);

        JSONObject response;
        if (isSP) {
          // Every query parameter, including any "q", is added as a procedure parameter under its
          // own name with its string value.
          params.forEach((k, v) -> {
            dbHelper.addParameter(k.toString(), v);
          });

          response =
              dbHelper.executeToJson(tableName, CommandTypeInfo.StoredProcedure);

        } else {

          // Without a "q" parameter, selectToJson receives an empty JSON query.
          JSONObject selectQuery = new JSONObject();
          if (params.containsKey("q")) {
            selectQuery = new JSONObject(params.get("q").toString());
          }

          response =
              dbHelper.selectToJson(tableName, selectQuery);

        }
        // The helper returns "data" and "page" as arrays whose first element holds the payload,
        // and only that element is kept. For example, {"data":[[rows]]} becomes {"data":[rows]}.
        if (response != null && response.has("data")) {
          if (response.has("data")) {
            JSONArray data =
                (JSONArray) response.getJSONArray("data").get(0);
            response.put("data", data);
          }
          if (response.has("page")) {
            JSONObject page =
                (JSONObject) response.getJSONArray("page").get(0);

            response.put("page", page);
          }
          return response.toString();
        }
        // A null here is written as the literal JSON null in the envelope's response field.
        return null;

      }
    });
  }

  /**
   * @see HttpServlet#doPut(HttpServletRequest req, HttpServletResponse
   * resp)
   */
  @Override
  protected void doPut(HttpServletRequest req, HttpServletResponse resp)
      throws IOException {
    if (!enableInsert()) {
      buildErrorResponse(resp, new Exception("Invalid method"));
      return;
    }

    responseFactory(req, resp, new Operation<String>() {

      @Override
      public String call()
          throws Exception {
        GenericDBHelper dbHelper = (GenericDBHelper) params[0];
        String tableName = (String) params[1];

        // The whole body is read and its lines are joined. It must parse as a JSON array, so even
        // one row has to be wrapped in [].
        String payLoad =
            req.getReader().lines().collect(
                Collectors
                    .joining(System.lineSeparator()));

        JSONArray content =
            new JSONArray(
                payLoad);

        List<Object> response =
            dbHelper.insert(
                tableName, content);

        // The list returned by the helper for the inserted rows is serialized as JSON.
        return Utility.toJson(response);
      }
    });

  }

  /**
   * @see HttpServlet#doDelete(HttpServletRequest req, HttpServletResponse
   * resp)
   */
  @Override
  protected void doDelete(HttpServletRequest req, HttpServletResponse resp)
      throws IOException {
    if (!enableDelete()) {
      buildErrorResponse(resp, new Exception("Invalid method"));
      return;
    }
    responseFactory(req, resp, new Operation<String>() {

      @Override
      public String call()
          throws Exception {
        GenericDBHelper dbHelper = (GenericDBHelper) params[0];
        String tableName = (String) params[1];

        CaseInsensitiveMap params = readParameters(req);

        // Without "q", an empty JSON object is passed as the delete criteria.
        JSONObject selectQuery = new JSONObject();
        if (params.containsKey("q")) {
          selectQuery = new JSONObject(params.get("q").toString());
        }

        Integer response =
            dbHelper.delete(tableName, selectQuery);

        return response.toString();

      }
    });
  }

  /**
   * @see HttpServlet#doPost(HttpServletRequest req, HttpServletResponse
   * resp)
   */
  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse resp)
      throws IOException {

    if (!enableUpdate()) {
      buildErrorResponse(resp, new Exception("Invalid method"));
      return;
    }

    responseFactory(req, resp, new Operation<String>() {

      @Override
      public String call()
          throws Exception {
        GenericDBHelper dbHelper = (GenericDBHelper) params[0];
        String tableName = (String) params[1];

        String payLoad =
            req.getReader().lines().collect(
                Collectors
                    .joining(System.lineSeparator()));

        // The body must be a single JSON object and goes to the helper unchanged, so the criteria
        // must sit inside it; GenericDBRepository.update puts them under "$where".
        JSONObject content =
            new JSONObject(
                payLoad);

        Integer response =
            dbHelper.update(
                tableName, content);

        return response.toString();
      }
    });
  }

  /**
   * Handles requests
   *
   * @param req
   * @param resp
   * @param operation
   * @throws IOException
   */
  private void responseFactory(HttpServletRequest req,
      HttpServletResponse resp, Operation<String> operation)
      throws IOException {
    String dbString = getDBConnectionString();

    // A new helper is opened for each request and closed by try-with-resources once call returns
    // or throws.
    try (
        GenericDBHelper dbHelper =
            new GenericDBHelper(dbString)) {

      String tableName = getTableName(req);

      operation.params =
          new Object[] {
              dbHelper,
              tableName
          };

      // Any exception, including one from opening the helper or from getTableName, is caught and
      // written as a 500 error envelope.
      buildSuccessResponse(resp, operation.call());

    } catch (Exception ex) {
      buildErrorResponse(resp, ex);
    }
  }

  /**
   * Generate success response
   *
   * @param resp
   * @param response
   * @throws IOException
   */
  private void buildSuccessResponse(HttpServletResponse resp, String response)
      throws IOException {
    resp.setStatus(HttpServletResponse.SC_OK);
    resp.setContentType("application/json");
    resp.setCharacterEncoding("UTF-8");
    resp.setHeader("x-solroren-db-api", "2.2.1");
    PrintWriter out = resp.getWriter();

    // The operation's string is inserted verbatim as the response field, so it must already be
    // valid JSON or null.
    out.print(generateJson(HttpServletResponse.SC_OK, "success", response));
  }

  /**
   * Generate error response
   *
   * @param resp
   * @param ex
   * @throws IOException
   */
  private void buildErrorResponse(HttpServletResponse resp, Exception ex)
      throws IOException {
    resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    resp.setContentType("application/json");
    resp.setCharacterEncoding("UTF-8");
    resp.setHeader("x-solroren-db-api", "2.2.1");
    PrintWriter out = resp.getWriter();

    // The exception message goes through Utility.JsonQuote because generateJson places the message
    // between quotes without escaping it; the response field becomes null.
    out.print(generateJson(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
        Utility.JsonQuote(ex.getMessage()), null));
  }

  /**
   * Generate generic json response
   *
   * @param statusCode
   * @param errorMessage
   * @param response
   */
  private String generateJson(int statusCode, String errorMessage,
      String response) {

    if (response == null) {
      response = "null";
    }

    // For example, generateJson(200, "success", "[1,2]") yields
    // {"code":200,"message":"success","response":[1,2]}.
    return String.format("{\"code\":%s,\"message\":\"%s\",\"response\":%s}",
        statusCode, errorMessage, response);
  }

  /**
   * Gets the current table name
   *
   * @param request http request object
   * @return table name
   */
  private String getTableName(HttpServletRequest request) {
    String requestURI = request.getRequestURI();
    // With context "/app" and servlet path "/api/db", the prefix is "/app/api/db/" (12
    // characters), so "/app/api/db/users/x" yields "users/x". A URI shorter than the prefix, such
    // as "/app/api/db", makes substring throw, and responseFactory turns that into an error
    // response.
    String contextPath =
        request.getContextPath().concat(request.getServletPath()) + "/";
    return requestURI.substring(contextPath.length());

  }

  /**
   * Get all URL parameters as hash map
   *
   * @param request http request object
   * @return parameters
   */
  private CaseInsensitiveMap readParameters(HttpServletRequest request) {
    // read data
    Enumeration<String> list = request.getParameterNames();
    // The map is case-insensitive, so "Q" also matches containsKey("q"). getParameter keeps only
    // the first value of a repeated parameter.
    CaseInsensitiveMap passedParameters = new CaseInsensitiveMap();
    while (list.hasMoreElements()) {
      String key = list.nextElement();
      passedParameters.put(
          key, request.getParameter(key));
    }
    return passedParameters;
  }

  /**
   * read db connection string from web.xml
   *
   * @return db connection string object
   */
  private String getDBConnectionString() {
    // Returns null when the init parameter is not configured, and that value is passed to the
    // GenericDBHelper constructor as it is.
    return getServletConfig().getInitParameter("DBConnectionString");
  }

  /**
   * Enables sql select mode. (Default:true)
   *
   * @return
   */
  private boolean enableSelect() {
    return readBool("enableSelect");
  }

  /**
   * Enables sql delete mode. (Default:true)
   *
   * @return
   */
  private boolean enableDelete() {
    return readBool("enableDelete");
  }

  /**
   * Enables sql update mode. (Default:true)
   *
   * @return
   */
  private boolean enableUpdate() {
    return readBool("enableUpdate");
  }

  /**
   * Enables sql insert mode. (Default:true)
   *
   * @return
   */
  private boolean enableInsert() {
    return readBool("enableInsert");
  }

  /**
   * read boolean value from init parameters
   *
   * @param key parameter name
   * @return boolean value
   */
  private boolean readBool(String key) {
    String enable = getServletConfig().getInitParameter(key);
    if (enable != null) {
      try {
        // Boolean.parseBoolean returns false for any text other than "true" in any case, so a
        // value like "yes" or "1" disables the method.
        return Boolean.parseBoolean(enable);
      } catch (Exception e) {
        Debugger.LogFactory.trace(
            "invalid parameter{}={}", key, enable);
      }
    }
    // Reached when the init parameter is absent, so every method is enabled by default.
    return true;
  }

}
