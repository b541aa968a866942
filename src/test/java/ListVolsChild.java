/**
 * Runs MCSPegService.listVols in a process of its own, since the logger re-points System.out at
 * the process's standard output on every log line.
 */
public class ListVolsChild {
    public static void main(String[] args) throws Exception {
        MCSPegService service = new MCSPegService("https://localhost", 5989, "superuser", "pw", "5000000000000000",
                "5000000000000001", java.io.File.createTempFile("listvols", ".log").getPath());
        System.out.println("rc=" + service.listVols(args.length > 0 ? args[0] : null));
    }

    static String run(String selector) throws Exception {
        return selector == null ? run(ListVolsChild.class) : run(ListVolsChild.class, selector);
    }

    /** Runs a program's main in a new JVM on this classpath and gives what it printed. */
    static String run(Class<?> program, String... args) throws Exception {
        ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), program.getName());
        pb.command().addAll(java.util.Arrays.asList(args));
        Process p = pb.redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        p.waitFor();
        return out;
    }
}
