/*
 * Event carrying a package name, set at construction and kept as a public field for listeners.
 */
package cn.calnovo.karaoke.box.model.event;

public class EventOpenApp {
    public String packageName;

    public EventOpenApp(String packageName) {
        this.packageName = packageName;
    }
}
