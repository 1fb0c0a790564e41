// Stand-in for the platform: multilingual text lookup, giving the text itself.
package kd.bos.dataentity.resource;

public class ResManager {

    private ResManager() {
    }

    public static String loadKDString(String text, String key, String module) {
        return text;
    }

    public static String loadKDString(String text, String key, String module, Object... args) {
        return text;
    }
}
