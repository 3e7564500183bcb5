// Stand-in for the host platform: a logger writing to stderr ("{}" marks take the arguments).
package kd.bos.logging;

public class Log {

    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void warn(String msg, Object... args) {
        write("WARN", msg, args);
    }

    public void error(String msg, Object... args) {
        write("ERROR", msg, args);
    }

    private void write(String level, String msg, Object[] args) {
        StringBuilder sb = new StringBuilder(String.valueOf(msg));
        Throwable t = null;
        for (Object a : args) {
            int at = sb.indexOf("{}");
            if (a instanceof Throwable && at < 0) {
                t = (Throwable) a;
            } else if (at >= 0) {
                sb.replace(at, at + 2, String.valueOf(a));
            } else {
                sb.append(' ').append(a);
            }
        }
        System.err.println("[" + level + "] " + name + ": " + sb);
        if (t != null) {
            t.printStackTrace();
        }
    }
}
