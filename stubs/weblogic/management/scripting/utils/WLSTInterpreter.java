// Stand-in for WebLogic Server's WLST interpreter (weblogic.jar), which no registry serves.
// It does not run WLST: exec prints the script it is given to standard output, as it is.
// A real install puts weblogic.jar on the classpath in its place.
package weblogic.management.scripting.utils;

/**
 * Stand-in for WebLogic's WLST interpreter: prints scripts instead of running them.
 */
public class WLSTInterpreter {

  /**
   * Prints the script.
   * @param script
   *          WLST script.
   */
  public void exec(String script) {
    System.out.print(script);
    System.out.flush();
  }
}
