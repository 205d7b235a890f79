// Stand-in for playing the game: a short session typed on standard input, run by the stand-in host.
package host;

import java.io.*;
import java.util.Set;

public final class Example {
    public static void main(String[] args) throws Exception {
        Host.loadMod(args.length > 0 ? Set.of(args[0].split(",")) : Set.of());
        Host.startServer();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty()) continue;
            System.out.println("> " + line);
            if (line.matches("/?tick step \\d+")) {
                Host.tick(Integer.parseInt(line.replaceAll("\\D", "")));
            } else {
                Host.command(line, true, System.out::println);
            }
        }
        Host.stopServer();
    }
}
