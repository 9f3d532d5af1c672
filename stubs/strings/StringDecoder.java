package strings;

/**
 * Stand-in for the hidden-string decoder. It decodes nothing: each id becomes a stable opaque key
 * (the id in hex), distinct per id, so callers keep working on keys.
 */
public final class StringDecoder {
    private StringDecoder() {
    }

    public static String decode(long id) {
        return Long.toHexString(id);
    }
}
