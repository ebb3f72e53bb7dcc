package welledex.application;

/**
 * ids of the rights in the user rights table (PD_RIGHTS_ID)
 */
public class Rights {
  /**
   * Stored in PD_RIGHTS_ID rows, so it cannot change without them.
   */
  public static final int LOGIN = 1;
}
