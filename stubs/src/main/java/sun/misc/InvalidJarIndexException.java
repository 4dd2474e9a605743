package sun.misc;

/**
 * Stand-in for the JDK 8 class that JDK 17 no longer has. It is jarred alone and patched into
 * module jdk.unsupported (--patch-module), where package sun.misc lives.
 */
public class InvalidJarIndexException extends RuntimeException {

    public InvalidJarIndexException(String msg) {
        super(msg);
    }
}
