package SolroRen.DB;

import SolroRen.DB.Example.Example;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

/**
 * Runs setup SQL for the tests on the database they use
 */
public class TestDB {

  public static void run(String... sql)
      throws Exception {
    try (Connection connection = DriverManager.getConnection(Example.URL);
        Statement statement = connection.createStatement()) {
      for (String s : sql) {
        statement.execute(s);
      }
    }
  }
}
