package SolroRen.DB.Example;

import SolroRen.DB.DBHelper.DBRepository;

/**
 * Example repository of table item
 */
public class ItemRepository
    extends DBRepository<Item, Long> {

  public ItemRepository() {
    super("item");
  }
}
