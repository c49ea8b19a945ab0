/*
 * Exposes one static SLF4J logger, named for this class, for shared use.
 */
package SolroRen.DB;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared logger
 */
public class Debugger {

  public static final Logger LogFactory =
      LoggerFactory.getLogger(Debugger.class);
}
