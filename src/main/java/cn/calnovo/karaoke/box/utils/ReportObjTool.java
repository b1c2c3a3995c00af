/*
 * Defines report kinds, each carrying a fixed string name.
 */
package cn.calnovo.karaoke.box.utils;

public class ReportObjTool {

    public enum Type
    {
        HISTORY("history"),
        /**
         * The stored name differs from the constant's own name.
         */
        LIST("songChoosed");

        public String typeName;

        Type(String name)
        {
            this.typeName = name;
        }
    }
}
