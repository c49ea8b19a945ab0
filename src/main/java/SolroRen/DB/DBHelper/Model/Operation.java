package SolroRen.DB.DBHelper.Model;

import java.util.concurrent.Callable;

/**
 * An operation run with parameters handed on by its caller
 *
 * @param <T> result type
 */
public abstract class Operation<T>
    implements Callable<T> {

  public Object[] params;
}
