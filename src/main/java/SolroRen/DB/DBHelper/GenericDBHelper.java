package SolroRen.DB.DBHelper;

import SolroRen.DB.DBHelper.Model.CommandTypeInfo;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JDBC helper that reads and writes tables and calls stored procedures
 * as json
 */
public class GenericDBHelper
    implements AutoCloseable {

  private final Connection connection;
  private final Map<String, Object> parameters = new LinkedHashMap<>();

  /**
   * Opens a connection
   *
   * @param connectionString jdbc url
   * @throws SQLException connection error
   */
  public GenericDBHelper(String connectionString)
      throws SQLException {
    connection = DriverManager.getConnection(connectionString);
  }

  /**
   * Select rows by "$where", a page of them when "$size" is given
   *
   * @param tableName db table name
   * @param query json query: "$where", "$size", "$page" (from 1)
   * @return {"data": [rows], "page": [{page, size, total}]}, null when no
   * row matched
   * @throws SQLException sql exception
   */
  public JSONObject selectToJson(String tableName, JSONObject query)
      throws SQLException {
    List<Object> values = new ArrayList<>();
    String from = " FROM " + quote(tableName)
        + where(query.optJSONObject("$where"), values);
    if (!query.has("$size")) {
      return read(prepare("SELECT *" + from, values));
    }
    int size = query.getInt("$size");
    int page = query.optInt("$page", 1);
    long total;
    try (PreparedStatement count = prepare("SELECT COUNT(*)" + from, values);
        ResultSet rs = count.executeQuery()) {
      rs.next();
      total = rs.getLong(1);
    }
    values.add(size);
    values.add((page - 1) * size);
    JSONObject result = read(prepare("SELECT *" + from + " LIMIT ? OFFSET ?",
        values));
    if (result != null) {
      result.append("page", new JSONObject().put("page", page)
          .put("size", size).put("total", total));
    }
    return result;
  }

  /**
   * Add a named parameter for the next command
   *
   * @param name parameter name
   * @param value parameter value
   */
  public void addParameter(String name, Object value) {
    parameters.put(name, value);
  }

  /**
   * Call a stored procedure with the added parameters, bound by name
   *
   * @param name procedure name
   * @param commandType command type
   * @return {"data": [result sets]}, null when it returns no row
   * @throws SQLException sql exception
   */
  public JSONObject executeToJson(String name, CommandTypeInfo commandType)
      throws SQLException {
    try {
      CallableStatement call = connection.prepareCall("{call " + name + "("
          + String.join(",", Collections.nCopies(parameters.size(), "?")) + ")}");
      for (Map.Entry<String, Object> p : parameters.entrySet()) {
        call.setObject(p.getKey(), p.getValue());
      }
      return read(call);
    } finally {
      parameters.clear();
    }
  }

  /**
   * Insert a row
   *
   * @param tableName db table name
   * @param obj row object
   * @return generated key, null when none
   * @throws SQLException sql exception
   */
  public Object insert(String tableName, JSONObject obj)
      throws SQLException {
    List<String> columns = new ArrayList<>(obj.keySet());
    List<Object> values = new ArrayList<>();
    columns.forEach(c -> values.add(obj.get(c)));
    String sql = "INSERT INTO " + quote(tableName) + " ("
        + String.join(",", columns.stream().map(GenericDBHelper::quote)
            .toArray(String[]::new))
        + ") VALUES ("
        + String.join(",", Collections.nCopies(columns.size(), "?")) + ")";
    try (PreparedStatement statement =
        connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
      bind(statement, values).executeUpdate();
      try (ResultSet keys = statement.getGeneratedKeys()) {
        return keys.next() ? keys.getObject(1) : null;
      }
    }
  }

  /**
   * Insert rows
   *
   * @param tableName db table name
   * @param list row objects
   * @return generated keys, one a row, in order
   * @throws SQLException sql exception
   */
  public List<Object> insert(String tableName, JSONArray list)
      throws SQLException {
    List<Object> keys = new ArrayList<>();
    for (int i = 0; i < list.length(); i++) {
      keys.add(insert(tableName, list.getJSONObject(i)));
    }
    return keys;
  }

  /**
   * Update rows: each key but "$where" is set, "$where" picks the rows
   *
   * @param tableName db table name
   * @param obj values and "$where"
   * @return count of rows
   * @throws SQLException sql exception
   */
  public int update(String tableName, JSONObject obj)
      throws SQLException {
    List<Object> values = new ArrayList<>();
    List<String> sets = new ArrayList<>();
    for (String key : obj.keySet()) {
      if (!key.equals("$where")) {
        sets.add(quote(key) + " = ?");
        values.add(obj.get(key));
      }
    }
    String sql = "UPDATE " + quote(tableName) + " SET "
        + String.join(", ", sets)
        + where(obj.optJSONObject("$where"), values);
    try (PreparedStatement statement = prepare(sql, values)) {
      return statement.executeUpdate();
    }
  }

  /**
   * Delete rows
   *
   * @param tableName db table name
   * @param where json where object
   * @return count of rows
   * @throws SQLException sql exception
   */
  public int delete(String tableName, JSONObject where)
      throws SQLException {
    List<Object> values = new ArrayList<>();
    String sql = "DELETE FROM " + quote(tableName) + where(where, values);
    try (PreparedStatement statement = prepare(sql, values)) {
      return statement.executeUpdate();
    }
  }

  /**
   * Close the connection
   */
  @Override
  public void close()
      throws SQLException {
    connection.close();
  }

  /**
   * Build a WHERE clause of equalities joined by AND, JSON null as IS NULL
   *
   * @param where json where object, may be null
   * @param values receives the values to bind
   * @return the clause, empty when there is no condition
   */
  private static String where(JSONObject where, List<Object> values) {
    if (where == null || where.isEmpty()) {
      return "";
    }
    List<String> conditions = new ArrayList<>();
    for (String key : where.keySet()) {
      Object value = where.get(key);
      if (JSONObject.NULL.equals(value)) {
        conditions.add(quote(key) + " IS NULL");
      } else {
        conditions.add(quote(key) + " = ?");
        values.add(value);
      }
    }
    return " WHERE " + String.join(" AND ", conditions);
  }

  private static String quote(String name) {
    return "`" + name.replace("`", "``") + "`";
  }

  private PreparedStatement prepare(String sql, List<Object> values)
      throws SQLException {
    return bind(connection.prepareStatement(sql), values);
  }

  private static PreparedStatement bind(PreparedStatement statement,
      List<Object> values)
      throws SQLException {
    for (int i = 0; i < values.size(); i++) {
      Object value = values.get(i);
      statement.setObject(i + 1, JSONObject.NULL.equals(value) ? null : value);
    }
    return statement;
  }

  /**
   * Run a statement and read every result set it returns
   *
   * @param statement statement to run, closed here
   * @return {"data": [result sets]}, null when no set has a row
   * @throws SQLException sql exception
   */
  private static JSONObject read(PreparedStatement statement)
      throws SQLException {
    try (statement) {
      JSONArray sets = new JSONArray();
      boolean rows = false;
      boolean isResultSet = statement.execute();
      while (isResultSet || statement.getUpdateCount() != -1) {
        if (isResultSet) {
          JSONArray set = new JSONArray();
          try (ResultSet rs = statement.getResultSet()) {
            ResultSetMetaData meta = rs.getMetaData();
            while (rs.next()) {
              JSONObject row = new JSONObject();
              for (int i = 1; i <= meta.getColumnCount(); i++) {
                Object value = rs.getObject(i);
                row.put(meta.getColumnLabel(i),
                    value == null ? JSONObject.NULL : value);
              }
              set.put(row);
            }
          }
          rows |= !set.isEmpty();
          sets.put(set);
        }
        isResultSet = statement.getMoreResults();
      }
      return rows ? new JSONObject().put("data", sets) : null;
    }
  }
}
