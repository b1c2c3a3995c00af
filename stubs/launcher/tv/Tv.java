/* The TV stand-in's entry point (not part of the app): runs tv.TvSession under Robolectric's JUnit runner. */
package tv;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

public final class Tv {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(TvSession.class);
        result.getFailures().forEach(f -> System.out.println("! " + f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
