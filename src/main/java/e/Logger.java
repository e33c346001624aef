package e;

/**
 * Log lines of the SRTP session, to standard output.
 */
public class Logger {

  public static void info(String text) {
    System.out.println("SRTP INFO " + text);
  }

  public static void debug(String text) {
    System.out.println("SRTP DEBUG " + text);
  }
}
