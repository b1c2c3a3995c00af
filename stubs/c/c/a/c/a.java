/*
 * Stand-in for an obfuscated download-engine library (package c.c.a.c, names as the project calls
 * them; the library is not served): only the members this project calls.
 */
package c.c.a.c;

/** Download callback. */
public interface a {
    /** Whether a partly downloaded file is resumed (true) or the download starts over. */
    boolean b();

    /**
     * Status 1 started, 2 progress, 3 finished, -1 failed (error set). url and metaData are the
     * values the download was started with; filePath is the file, basePath its folder.
     */
    void a(String url, String fileName, String filePath, String basePath, String metaData,
           int status, int percent, long speed, Exception error);
}
