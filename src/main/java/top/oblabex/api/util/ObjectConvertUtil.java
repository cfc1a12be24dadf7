package top.oblabex.api.util;

/**
 * Unchecked conversion of objects to the type the caller expects.
 */
public final class ObjectConvertUtil {

    private ObjectConvertUtil() {
    }

    /**
     * Casts the object to the expected type without a check; null stays null.
     */
    @SuppressWarnings("unchecked")
    public static <T> T toType(Object object) {
        return (T) object;
    }
}
