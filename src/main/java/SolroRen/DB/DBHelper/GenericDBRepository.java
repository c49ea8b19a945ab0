package SolroRen.DB.DBHelper;

import java.util.List;

import javax.annotation.Resource;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Abstract class for handling db operations
 */
public abstract class GenericDBRepository {

  @Resource
  GenericDBHelper dbHelper;
  protected String tableName;

  /**
   * Default constructor
   *
   * @param tableName
   */
  public GenericDBRepository(String tableName) {
    this.tableName = tableName;
  }

  /**
   * Get data where query
   *
   * @param where
   * @throws Exception
   */
  public JSONArray findArrayWhere(JSONObject where)
      throws Exception {
    JSONObject query = new JSONObject();
    query.put("$where", where);
    return findArray(query);
  }

  /**
   * Find array of json
   *
   * @param query
   * @return
   * @throws Exception
   */
  public JSONArray findArray(JSONObject query)
      throws Exception {
    JSONObject results = dbHelper.selectToJson(tableName, query);
    if (results != null) {
      return results.getJSONArray("data").getJSONArray(0);
    }
    return null;
  }

  /**
   * Find one json object
   *
   * @param query
   * @return
   * @throws Exception
   */
  public JSONObject findOneObject(JSONObject query)
      throws Exception {
    JSONArray results = findArray(query);
    if (results != null) {
      return results.getJSONObject(0);
    }
    return null;
  }

  /**
   * Find one json object by where query
   *
   * @param where
   * @return
   * @throws Exception
   */
  public JSONObject findOneObjectWhere(JSONObject where)
      throws Exception {
    JSONArray results = findArrayWhere(where);
    if (results != null) {
      return results.getJSONObject(0);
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
  public Object insert(JSONObject obj)
      throws Exception {
    return dbHelper.insert(tableName, obj);

  }

  /**
   * Insert multiple items
   *
   * @param list item list
   * @return List of executed primery key values
   * @throws Exception sql exception
   * @see {@link GenericDBHelper#insert(String, org.json.JSONArray)}
   */
  public List<Object> insertArray(JSONArray list)
      throws Exception {
    return dbHelper.insert(tableName, list);
  }

  /**
   * Delete one item
   *
   * @param obj item object
   * @return int of affected rows
   * @throws Exception sql exception
   * @see {@link GenericDBHelper#delete(String, org.json.JSONObject)}
   */
  public int delete(JSONObject obj)
      throws Exception {
    return dbHelper.delete(tableName, obj);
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
  public int update(JSONObject obj, JSONObject where)
      throws Exception {
    obj.put("$where", where);
    return dbHelper.update(tableName, obj);
  }
}
