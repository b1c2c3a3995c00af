/*
 * Public-field holder pairing a path string with an array of file names; both start null.
 */
package cn.calnovo.karaoke.box.model.net;

public class FileListBean {
    public String absPath;
    public String[] fileNames;
}
