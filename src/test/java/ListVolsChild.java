/**
 * Runs MCSPegService.listVols in a process of its own, since the logger re-points System.out at
 * the process's standard output on every log line.
 */
public class ListVolsChild {
    public static void main(String[] args) throws Exception {
        MCSPegService service = new MCSPegService("https://localhost", 5989, "superuser", "pw", "5000000000000000",
                "5000000000000001", java.io.File.createTempFile("listvols", ".log").getPath());
        // The return code is printed after listVols' own output, so the parent can find it as rc=
        // in the captured text.
        System.out.println("rc=" + service.listVols(args.length > 0 ? args[0] : null));
    }

    static String run(String selector) throws Exception {
        // With no selector no argument is passed, so main hands null to listVols.
        return selector == null ? ChildJvm.run(ListVolsChild.class) : ChildJvm.run(ListVolsChild.class, selector);
    }
}
