/*
 * Three public int fields with no behaviour, each zero until assigned.
 */
package cn.calnovo.karaoke.box.model.net;

public class ModelDecodeBean {
    public int decode;
    public int surfaceMode;
    public int httpdnsEnabled;
}
