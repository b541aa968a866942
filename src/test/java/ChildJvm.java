/**
 * Runs a program's main in a JVM of its own: the logger re-points System.out at the process's
 * standard output on every log line, and some programs write files in their working folder.
 */
class ChildJvm {
    /** Runs a program's main in a new JVM on this classpath and gives what it printed. */
    static String run(Class<?> program, String... args) throws Exception {
        return runIn(null, program, args);
    }

    /** The same, with the given working folder. */
    static String runIn(java.io.File dir, Class<?> program, String... args) throws Exception {
        // Starts the same java binary with this process's classpath; a null dir keeps the parent's
        // working folder.
        ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), program.getName()).directory(dir);
        pb.command().addAll(java.util.Arrays.asList(args));
        // Standard error is merged in, so the returned text holds both streams.
        Process p = pb.redirectErrorStream(true).start();
        // All output is read before waitFor, so the child never blocks on a full pipe.
        String out = new String(p.getInputStream().readAllBytes());
        p.waitFor();
        return out;
    }
}
