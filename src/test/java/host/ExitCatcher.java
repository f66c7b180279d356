package host;

import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

/** While installed, turns System.exit into a SecurityException and records the status. */
@SuppressWarnings("removal")
public final class ExitCatcher extends SecurityManager {
    public final List<Integer> exits = new ArrayList<>();

    /**
     * Every other permission is allowed, so only System.exit is blocked while installed.
     */
    @Override
    public void checkPermission(Permission perm) {
    }

    @Override
    public void checkExit(int status) {
        exits.add(status);
        throw new SecurityException("exit " + status);
    }

    /** Runs the action with this catcher installed and returns the exit statuses it saw. */
    public static List<Integer> run(Runnable action) {
        ExitCatcher catcher = new ExitCatcher();
        SecurityManager previous = System.getSecurityManager();
        // The JVM must allow a SecurityManager to be installed at run time, or this call throws.
        System.setSecurityManager(catcher);
        try {
            action.run();
        } catch (SecurityException expected) {
            // System.exit was called
        } finally {
            // The previous manager comes back even when the action throws something other than
            // SecurityException, which then propagates.
            System.setSecurityManager(previous);
        }
        return catcher.exits;
    }
}
