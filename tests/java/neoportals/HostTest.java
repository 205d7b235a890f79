/*
 * Gives each test a newly started server, plus a command helper whose replies collect in one
 * shared list that every call clears first.
 */
package neoportals;

import host.Host;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;

/** Starts the host as the start command does: the mod loaded once, a fresh server and joined player per test. */
public abstract class HostTest {
    /**
     * Shared by all calls in a test; run clears it first, so it only ever holds the latest
     * command's replies.
     */
    protected final List<String> replies = new ArrayList<>();

    @BeforeEach
    void startHost() throws Exception {
        Host.loadMod(Set.of());
        // A server left over from the previous test is stopped first, so its state cannot carry
        // into this one.
        if (Host.server != null) Host.stopServer();
        Host.startServer();
    }

    /** Runs a typed command as the player (or as the console) and returns its replies. */
    protected String run(String command, boolean asPlayer) {
        replies.clear();
        Host.command(command, asPlayer, replies::add);
        // Several replies come back as one string joined by newlines, which is why expected texts
        // in the tests contain \n.
        return String.join("\n", replies);
    }

    protected String run(String command) {
        return run(command, true);
    }
}
