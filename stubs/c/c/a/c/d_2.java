/*
 * Stand-in for an obfuscated download-engine library (package c.c.a.c, names as the project calls
 * them; the library is not served): only the members this project calls.
 */
package c.c.a.c;

/** Turns the save-path argument of a download into the file path. */
public interface d_2 {
    String a(String path);
}
