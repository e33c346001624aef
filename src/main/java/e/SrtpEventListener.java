package e;

/**
 * Marks a receiver of SRTP events; nothing of it is called.
 */
public interface SrtpEventListener {
}
