package did.chicapps.onedirection;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

// Starts the app under Robolectric from a file of steps, one a line (-Dlaunch=FILE):
//   push LOCAL NAME              copies a file of this machine into the app's private files
//   startservice -n CLASS -a ACTION [--es|--ez|--ei|--el KEY VALUE]...
//                                starts a service as am startservice would; --ei takes @type/name
//                                for a resource id of the app
// and prints every local broadcast that each step brings, a line each.
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        AppHost host = new AppHost();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("launch")))) {
            // A blank line splits into one empty word, which the next check skips along with #
            // comments.
            String[] words = line.trim().split("\\s+");
            if (words[0].isEmpty() || words[0].startsWith("#")) {
                continue;
            }
            System.out.println("$ " + line.trim());
            if (words[0].equals("push")) {
                // Push needs both LOCAL and NAME, or indexing past the words throws; a second push
                // of the same NAME overwrites the first.
                Files.copy(Paths.get(words[1]), host.app.getFileStreamPath(words[2]).toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            } else if (words[0].equals("startservice")) {
                host.startService(intent(host, words));
            } else {
                throw new IllegalArgumentException("unknown step: " + line);
            }
            // Broadcasts print right after the step that brought them, so a reader can tell which
            // step caused each.
            for (Intent broadcast : host.newBroadcasts()) {
                StringBuilder text = new StringBuilder(broadcast.getAction());
                Bundle extras = broadcast.getExtras();
                // With no extras an empty key set stands in, so the loop runs zero times and never
                // calls get on a null Bundle.
                for (String key : extras != null ? extras.keySet() : new Bundle().keySet()) {
                    // Keys print after their last dot: did.chicapps.onedirection.extra.FILE prints
                    // as FILE=...
                    text.append(' ').append(key.substring(key.lastIndexOf('.') + 1)).append('=').append(extras.get(key));
                }
                System.out.println(text);
            }
        }
    }

    private static Intent intent(AppHost host, String[] words) {
        Intent intent = new Intent();
        // Options come in pairs from word 1, but extras take a key and a value, so the i++ below
        // makes their step three; a missing value throws ArrayIndexOutOfBoundsException.
        for (int i = 1; i < words.length; i += 2) {
            String option = words[i];
            String value = words[i + 1];
            if (option.equals("-n")) {
                // CLASS has the package/class form that unflattenFromString reads, and a class
                // starting with a dot is relative to the package.
                intent.setComponent(ComponentName.unflattenFromString(value));
            } else if (option.equals("-a")) {
                intent.setAction(value);
            } else {
                String text = words[i + 2];
                i++;
                if (option.equals("--es")) {
                    intent.putExtra(value, text);
                } else if (option.equals("--ez")) {
                    // Anything but true, in any case, gives false.
                    intent.putExtra(value, Boolean.parseBoolean(text));
                } else if (option.equals("--ei")) {
                    // "@string/name" looks up string/name in the app's package; with no default
                    // type the name must carry its type, and an unknown name gives 0.
                    intent.putExtra(value, text.startsWith("@")
                            ? host.app.getResources().getIdentifier(text.substring(1), null, host.app.getPackageName())
                            : Integer.parseInt(text));
                } else if (option.equals("--el")) {
                    intent.putExtra(value, Long.parseLong(text));
                } else {
                    throw new IllegalArgumentException("unknown option: " + option);
                }
            }
        }
        return intent;
    }
}
