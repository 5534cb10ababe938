// Stand-in for a rooted shell (root only on an Android device where an `su` runs), written from this project's callers.
package ice.rootcmd;

import anywheresoftware.b4a.BA;

public class RootCmd {

    /** True only on Android (/system/bin/sh) where `su -c id` runs and exits with 0: a build host's su is never used. */
    public static boolean haveRoot() {
        if (!new java.io.File("/system/bin/sh").exists())
            return false;
        try {
            Process p = new ProcessBuilder("su", "-c", "id").redirectErrorStream(true).start();
            p.getInputStream().readAllBytes();
            return p.waitFor() == 0;
        } catch (Exception e) {
            return false;
        }
    }

    /** Runs the command through su; -1 without root. */
    public int execRootCmdSilent(String cmd) {
        if (!haveRoot()) {
            BA.LogInfo("RootCmd: no root, command refused: " + cmd);
            return -1;
        }
        try {
            Process p = new ProcessBuilder("su", "-c", cmd).redirectErrorStream(true).start();
            p.getInputStream().readAllBytes();
            return p.waitFor();
        } catch (Exception e) {
            return -1;
        }
    }

    public boolean InstallApk(String path) {
        return execRootCmdSilent("pm install -r \"" + path + "\"") == 0;
    }
}
