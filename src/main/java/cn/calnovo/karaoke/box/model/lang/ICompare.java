package cn.calnovo.karaoke.box.model.lang;

/**
 * A row that can be matched with another: compareKey is its key (such as the serial number),
 * compareValue the value compared between matching rows.
 */
public interface ICompare {
    String compareKey();

    Object compareValue();
}
