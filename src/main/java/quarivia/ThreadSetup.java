package quarivia;

/**
 * Prepares the current thread: an uncaught exception is logged through the phone core.
 */
public class ThreadSetup {

  public static void prepareThread() {
    Thread.currentThread().setUncaughtExceptionHandler((thread, myt) -> PhoneCore.getInstance().logException(1, "uncaught in " + thread.getName(), myt));
  }
}
