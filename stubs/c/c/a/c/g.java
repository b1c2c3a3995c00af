/*
 * Stand-in for an obfuscated download-engine library (package c.c.a.c, names as the project calls
 * them; the library is not served): only the members this project calls.
 */
package c.c.a.c;

/** Turns the url argument of a download into the address to fetch (null: none). */
public interface g {
    String a(String url);
}
