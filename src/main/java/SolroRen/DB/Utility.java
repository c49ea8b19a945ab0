package SolroRen.DB;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.json.JSONObject;

/**
 * JSON helpers
 */
public class Utility {

  private static final ObjectMapper mapper =
      new ObjectMapper().setSerializationInclusion(JsonInclude.Include.NON_NULL);

  /**
   * Serialize an object to json, leaving null fields out
   *
   * @param obj object
   * @return json string
   * @throws Exception serialization error
   */
  public static String toJson(Object obj)
      throws Exception {
    return mapper.writeValueAsString(obj);
  }

  /**
   * Read a json array as a list
   *
   * @param <T> item type
   * @param json json array string
   * @param type item class
   * @return list of items
   * @throws Exception parse error
   */
  public static <T> List<T> fromJsonList(String json, Class<? extends T> type)
      throws Exception {
    return mapper.readValue(json,
        mapper.getTypeFactory().constructCollectionType(List.class, type));
  }

  /**
   * Escape a text to stand between json quotes
   *
   * @param text text
   * @return escaped text
   */
  public static String JsonQuote(String text) {
    String quoted = JSONObject.quote(text);
    return quoted.substring(1, quoted.length() - 1);
  }
}
