package SolroRen.DB.DBHelper;

import SolroRen.DB.Utility;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Abstract class for handling db operations
 *
 * @param <T>  Bean object
 * @param <TId> Bean Id field type
 */
public abstract class DBRepository<T, TId>
    extends GenericDBRepository {

  protected Class<? extends T> daoType;
  protected Class<? extends TId> idType;

  /**
   * Default constructor
   *
   * @param tableName db table name
   */
  @SuppressWarnings("unchecked")
  public DBRepository(String tableName) {
    super(tableName);
    Type t = getClass().getGenericSuperclass();
    ParameterizedType pt = (ParameterizedType) t;
    daoType = (Class<? extends T>) pt.getActualTypeArguments()[0];
    idType = (Class<? extends TId>) pt.getActualTypeArguments()[1];
  }

  /**
   * Get multiple items tady by example
   *
   * @param obj example object instance
   * @return Object
   * @throws Exception sql exception
   * @see {@link GenericDBHelper#selectToJson(String, org.json.JSONObject)}
   */
  public List<T> find(T obj)
      throws Exception {
    JSONObject where = new JSONObject(Utility.toJson(obj));
    return findWhere(where);
  }

  /**
   * Get multiple items tady by json object where queries
   *
   * @param where json where query
   * @return Object
   * @throws Exception sql exception
   */
  public List<T> findWhere(JSONObject where)
      throws Exception {
    JSONObject query = new JSONObject();
    query.put("$where", where);
    return find(query);
  }

  /**
   * Get multiple items tady by json object where queries
   *
   * @param query json query
   * @return Object
   * @throws Exception sql exception
   */
  public List<T> find(JSONObject query)
      throws Exception {
    JSONArray results = super.findArray(query);
    if (results != null) {
      return Utility.fromJsonList(results.toString(), daoType);
    }
    return null;
  }

  /**
   * Get a item by example
   *
   * @param obj example object instance
   * @return Object
   * @throws Exception sql exception
   * @see {@link GenericDBHelper#selectToJson(String, org.json.JSONObject)}
   */
  public T findOne(T obj)
      throws Exception {
    JSONObject where = new JSONObject(Utility.toJson(obj));
    return findOneWhere(where);
  }

  /**
   * Get a item by json where query
   *
   * @param where json where query
   * @return Object
   * @throws Exception sql exception
   * @see {@link GenericDBHelper#selectToJson(String, org.json.JSONObject)}
   */
  public T findOneWhere(JSONObject where)
      throws Exception {
    JSONObject query = new JSONObject();
    query.put("$where", where);
    return findOne(query);
  }

  /**
   * Get a item by json object where queries
   *
   * @param query json object where queries
   * @return Object
   * @throws Exception sql exception
   * @see {@link GenericDBHelper#selectToJson(String, org.json.JSONObject)}
   */
  public T findOne(JSONObject query)
      throws Exception {
    List<? extends T> results = find(query);
    if (results != null) {
      return results.get(0);
    }
    return null;
  }

  /**
   * Insert one item
   *
   * @param obj data object
   * @return Object
   * @throws Exception sql exception
   * @see {@link GenericDBHelper#insert(String, org.json.JSONObject)}
   */
  public TId insert(T obj)
      throws Exception {
    return insert(new JSONObject(Utility.toJson(obj)));
  }

  /**
   * Insert one item
   *
   * @param obj data object as json
   * @return Object
   * @throws Exception sql exception
   * @see {@link GenericDBHelper#insert(String, org.json.JSONObject)}
   */
  @Override
  public TId insert(JSONObject obj)
      throws Exception {
    return insert(new JSONArray().put(obj)).get(0);
  }

  /**
   * Insert multiple items
   *
   * @param list item list
   * @return List of executed primery key values
   * @throws Exception sql exception
   * @see {@link GenericDBHelper#insert(String, org.json.JSONArray)}
   */
  public List<TId> insert(List<T> list)
      throws Exception {
    return insert(new JSONArray(Utility.toJson(list)));
  }

  /**
   * Insert multiple items
   *
   * @param list json array list
   * @return List of executed primery key values
   * @throws Exception sql exception
   * @see {@link GenericDBHelper#insert(String, org.json.JSONArray)}
   */
  public List<TId> insert(JSONArray list)
      throws Exception {
    return Utility.fromJsonList(Utility.toJson(super.insertArray(list)), idType);

  }

  /**
   * Delete one item
   *
   * @param obj item object
   * @return int of affected rows
   * @throws Exception sql exception
   * @see {@link GenericDBHelper#delete(String, org.json.JSONObject)}
   */
  public int delete(T obj)
      throws Exception {
    return super.delete(new JSONObject(Utility.toJson(obj)));
  }

  /**
   * Update one item
   *
   * @param obj item object
   * @param where alt object example
   * @return int of affected rows
   * @throws Exception sql exception
   * @see {@link GenericDBHelper#update(String, org.json.JSONObject)}
   */
  public int update(T obj, T where)
      throws Exception {
    return super.update(
        new JSONObject(Utility.toJson(obj)),
        new JSONObject(Utility.toJson(where)));
  }
}
