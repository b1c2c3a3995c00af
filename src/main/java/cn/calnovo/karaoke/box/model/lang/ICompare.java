package cn.calnovo.karaoke.box.model.lang;

/**
 * An entry that lists compare by: its identity key and the value it is ordered by.
 */
public interface ICompare {
    String compareKey();

    Object compareValue();
}
