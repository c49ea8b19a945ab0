package SolroRen.DB.DBHelper.Model;

/**
 * Kinds of db commands
 */
public enum CommandTypeInfo {
  StoredProcedure
}
