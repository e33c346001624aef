package e;

/**
 * The SRTP cipher slot of a session; nothing of it is called.
 */
public class SrtpCipher {
}
