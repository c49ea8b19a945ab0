/*
 * Builds a Spring context from Config, which declares a GenericDBHelper bean connected to URL and
 * an ItemRepository bean. It then runs each repository call once and prints its result. Config
 * only declares the two beans; any link between them is made by the container.
 */
package SolroRen.DB.Example;

import SolroRen.DB.DBHelper.GenericDBHelper;
import SolroRen.DB.Utility;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Example caller: a container wires ItemRepository and its dbHelper
 */
public class Example {

  /**
   * The db.url system property wins; otherwise a local MariaDB database named test is used. The
   * tests reuse this value.
   */
  public static final String URL = System.getProperty("db.url",
      "jdbc:mariadb://localhost:3306/test?user=root");

  /**
   * Container configuration
   */
  @Configuration
  public static class Config {

    @Bean
    public GenericDBHelper dbHelper()
        throws Exception {
      // The connection opens when the bean is created, so an unreachable database makes context
      // startup fail.
      return new GenericDBHelper(URL);
    }

    @Bean
    public ItemRepository itemRepository() {
      return new ItemRepository();
    }
  }

  public static void main(String[] args)
      throws Exception {
    // Closing the context also closes the helper, since Spring calls a public close method of a
    // @Bean by default.
    try (AnnotationConfigApplicationContext context =
        new AnnotationConfigApplicationContext(Config.class)) {
      ItemRepository items = context.getBean(ItemRepository.class);
      // The key of pen is kept so the update below can pick that row by id.
      Long pen = items.insert(new Item(null, "pen", 3));
      System.out.println("insert(pen): " + pen);
      // Keys come back in list order, so ids.get(1) is the key of pad.
      List<Long> ids = items.insert(
          Arrays.asList(new Item(null, "ink", 5), new Item(null, "pad", 3)));
      System.out.println("insert(ink, pad): " + ids);
      System.out.println("find(price 3): "
          + Utility.toJson(items.find(new Item(null, null, 3))));
      System.out.println("findOneWhere(name ink): " + Utility.toJson(
          items.findOneWhere(new JSONObject().put("name", "ink"))));
      // The first bean holds the value to set and the second picks the row by id.
      System.out.println("update(pen, price 4): "
          + items.update(new Item(null, null, 4), new Item(pen, null, null)));
      System.out.println("delete(pad): "
          + items.delete(new Item(ids.get(1), null, null)));
      // The row was just deleted, so this is expected to print null.
      System.out.println("findOne(pad): "
          + items.findOne(new Item(ids.get(1), null, null)));
    }
  }
}
