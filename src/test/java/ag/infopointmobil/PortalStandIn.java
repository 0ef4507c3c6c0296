package ag.infopointmobil;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;

/**
 * Starts stubs/PortalServer.java with the README's command on a free port, with the tests' data.
 */
class PortalStandIn {
    final int port;
    private final Process process;

    PortalStandIn() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        process = new ProcessBuilder(java, "stubs/PortalServer.java", Integer.toString(port), "src/test/resources/portal-test-data.txt")
                .redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        if (line == null || !line.contains("listening")) {
            throw new IllegalStateException("stand-in did not start: " + line);
        }
    }

    String url(String path) {
        return "http://127.0.0.1:" + port + path;
    }

    void stop() {
        process.destroy();
    }
}
