/*
 * Runs the app from its first screen and drives it from standard input, one command a line, until
 * the input ends or quit is read. Each line is split into at most three words and dispatched to
 * the matching Host method. After every command, including one that failed, the current screen is
 * printed again.
 */
package ckxt.tomorrow.studentapp.host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import ckxt.tomorrow.stubs.ShadowFaceDetector;
import ckxt.tomorrow.studentapp.WelcomeActivity;

/**
 * The app under Robolectric, driven by commands read from standard input, one a line; after each the
 * screen is printed. Started by {@link Start}.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFaceDetector.class)
public class Console {

    static final String HELP = "commands: type ID TEXT | click ID [N] | draw ID X0 Y0 X1 Y1 | item ID N | dialog positive|negative|N"
            + " | back | photo FILE | wait MS | shot FILE | restart | screen | quit";

    @Test
    public void run() throws Exception {
        Host host = new Host().launch(WelcomeActivity.class);
        System.out.println(HELP);
        System.out.print(host.screen());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        for (String line; (line = in.readLine()) != null; ) {
            // The limit of three keeps spaces in the last word: "type name Hello world" gives
            // ["type", "name", "Hello world"], and "draw pad 0 0 10 10" leaves "0 0 10 10" for the
            // draw case to split.
            String[] w = line.trim().split(" ", 3);
            try {
                switch (w[0]) {
                    case "type": host.type(w[1], w.length > 2 ? w[2] : ""); break;
                    // Without N the first shown view with that id is clicked.
                    case "click": host.click(w[1], w.length > 2 ? Integer.parseInt(w[2]) : 0); break;
                    case "draw": {
                        String[] n = w[2].split(" ");
                        host.draw(w[1], Float.parseFloat(n[0]), Float.parseFloat(n[1]), Float.parseFloat(n[2]), Float.parseFloat(n[3]));
                        break;
                    }
                    case "item": host.item(w[1], Integer.parseInt(w[2])); break;
                    case "dialog": host.dialog(w[1]); break;
                    case "back": host.back(); break;
                    // Everything after "photo " is the path, so a file name may contain spaces;
                    // shot does the same after "shot ".
                    case "photo": host.photo(new File(line.trim().substring(6))); break;
                    case "wait": host.waitMs(Long.parseLong(w[1])); break;
                    case "shot": host.shot(new File(line.trim().substring(5))); break;
                    case "restart": host.restart(WelcomeActivity.class); break;
                    // An empty line or screen only reprints the screen.
                    case "screen": case "": break;
                    case "quit": return;
                    default: System.out.println(HELP);
                }
            } catch (RuntimeException e) {
                // A missing word, a bad number or a Host error is printed with a leading "! " and
                // the loop goes on; an IOException from photo or shot is not caught here and ends
                // the run.
                System.out.println("! " + e);
            }
            System.out.print(host.screen());
        }
    }
}
