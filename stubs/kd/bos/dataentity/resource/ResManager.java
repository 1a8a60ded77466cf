// Stand-in for the platform class kd.bos.dataentity.resource.ResManager: returns the given text, formatted only when args are given.
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String key, String project, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
