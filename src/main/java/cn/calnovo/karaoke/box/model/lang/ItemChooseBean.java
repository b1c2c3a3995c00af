package cn.calnovo.karaoke.box.model.lang;

/**
 * One choice in a choose dialog: a source (channel) name and whether it is the current one.
 */
public class ItemChooseBean {
    private String source;
    private boolean selected;

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public boolean getSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
