/*
 * Tests an ItemRepository taken from a Spring context built from Example.Config, run against the
 * database at Example.URL. Before each test the item table is created if absent, truncated and
 * seeded with pen (3), ink (5) and pad (3). The key checks count on TRUNCATE restarting the
 * auto-increment, so the seeded rows get ids 1 to 3.
 */
package SolroRen.DB.DBHelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import SolroRen.DB.Example.Example;
import SolroRen.DB.Example.Item;
import SolroRen.DB.Example.ItemRepository;
import SolroRen.DB.TestDB;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Jobs R1-R3 through a repository wired as the example wires it
 */
class DBRepositoryTest {

  /**
   * Static so that every test shares one context and repository; the context is closed once, after
   * all tests.
   */
  static AnnotationConfigApplicationContext context;
  static ItemRepository items;

  @BeforeAll
  static void start() {
    context = new AnnotationConfigApplicationContext(Example.Config.class);
    items = context.getBean(ItemRepository.class);
  }

  @AfterAll
  static void stop() {
    context.close();
  }

  @BeforeEach
  void seed()
      throws Exception {
    // CREATE IF NOT EXISTS keeps the table between runs, and TRUNCATE empties it so each test
    // starts from the same three rows.
    TestDB.run("CREATE TABLE IF NOT EXISTS item (id BIGINT AUTO_INCREMENT"
        + " PRIMARY KEY, name VARCHAR(50) NOT NULL, price INT NULL)",
        "TRUNCATE TABLE item");
    items.insert(Arrays.asList(new Item(null, "pen", 3),
        new Item(null, "ink", 5), new Item(null, "pad", 3)));
  }

  /**
   * Joins the names in list order, so each assertion on it also checks the order of the rows.
   */
  static String names(List<Item> list) {
    return list.stream().map(i -> i.name).collect(Collectors.joining(" "));
  }

  @Test
  void findsByTheFieldsSetAndByWhere()
      throws Exception {
    // Only price is set, and the test expects the null fields to be left out of the filter, giving
    // the two price-3 rows in insert order.
    assertEquals("pen pad", names(items.find(new Item(null, null, 3))));
    assertEquals(5, items.findOneWhere(new JSONObject().put("name", "ink"))
        .price);
    // Rows come back as JSON objects; index 1 is the second price-3 row, pad.
    JSONArray rows = items.findArrayWhere(new JSONObject().put("price", 3));
    assertEquals("pad", rows.getJSONObject(1).getString("name"));
    // No row is named cup, so both find-one forms are expected to give null.
    assertNull(items.findOne(new Item(null, "cup", null)));
    assertNull(items.findOneObjectWhere(new JSONObject().put("name", "cup")));
  }

  @Test
  void insertGivesKeysAsTheIdType()
      throws Exception {
    Long id = items.insert(new Item(null, "cup", 7));
    // 4 because the three seeded rows took ids 1 to 3.
    assertEquals(4L, id);
    List<Long> ids = items.insert(
        new JSONArray("[{\"name\":\"mug\"},{\"name\":\"jar\"}]"));
    assertEquals(Arrays.asList(5L, 6L), ids);
    // Long.valueOf checks that the list holds Long keys, since a boxed Integer 6 would not be
    // equal.
    assertEquals(Long.valueOf(6), ids.get(1));
    assertEquals("jar", items.findOne(new Item(6L, null, null)).name);
  }

  @Test
  void updatesAndDeletesTheRowsNamed()
      throws Exception {
    // The first bean gives the values to set (price 9) and the second picks the rows (name pen),
    // so one row changes.
    assertEquals(1, items.update(new Item(null, null, 9),
        new Item(null, "pen", null)));
    assertEquals("pen", names(items.find(new Item(null, null, 9))));
    assertEquals(1, items.delete(new Item(null, "pad", 3)));
    // An empty where object is expected to give every remaining row.
    assertEquals("pen ink", names(items.findWhere(new JSONObject())));
  }
}
