/*
 * Stand-in for the obfuscated library class e.a.a.a.a, which SplashActivity calls once as a
 * transform of the launch extras. It is not rebuilt: the extras pass through unchanged.
 */
package e.a.a.a;

public final class a {
    private a() {
    }

    public static String a(String text) {
        return text;
    }
}
