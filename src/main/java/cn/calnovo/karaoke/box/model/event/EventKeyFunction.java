package cn.calnovo.karaoke.box.model.event;

/**
 * A player or navigation function asked for by a key, a push or a control.
 */
public class EventKeyFunction {
    public int keyFunctionCode;
    public boolean back2FirstPage;

    public EventKeyFunction(int keyFunctionCode) {
        this.keyFunctionCode = keyFunctionCode;
    }
}
