/*
 * Stand-in for the watch platform's system property reader, which no registry serves: it hands on
 * to android.os.SystemProperties.
 */
package android.os;

public class SemSystemProperties {
    public static String get(String key) {
        return SystemProperties.get(key);
    }
}
