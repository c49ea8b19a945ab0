package SolroRen.DB.Example;

/**
 * Example bean, a row of table item
 */
public class Item {

  public Long id;
  public String name;
  public Integer price;

  public Item() {
  }

  public Item(Long id, String name, Integer price) {
    this.id = id;
    this.name = name;
    this.price = price;
  }
}
