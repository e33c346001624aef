package e;

/**
 * Base class of the SRTP session; nothing of it is called.
 */
public class SrtpTransformer {
}
