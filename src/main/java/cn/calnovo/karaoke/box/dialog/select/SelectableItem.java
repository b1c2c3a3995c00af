package cn.calnovo.karaoke.box.dialog.select;

/**
 * A row of ItemSelectDialog's multi-select list: its id keys the selection map, its name is the
 * row's text, and its selected state is read when the list opens and written back on confirm.
 */
public interface SelectableItem {

    String getItemId();

    String getItemName();

    boolean isSelected();

    void setSelected(boolean selected);
}
