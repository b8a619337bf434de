package a.a.a.a.a;

/**
 * The code's own hidden helper: the default value of an unset per-section value. Its original
 * text is not recovered; there is none.
 */
public class an {

    public static final String a = null;
}
