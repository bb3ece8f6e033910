package ckxt.tomorrow.studentapp.host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/** The start program: runs {@link Console}, the app under Robolectric, in this process. */
public class Start {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Console.class);
        for (Failure f : result.getFailures()) System.out.println(f.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
