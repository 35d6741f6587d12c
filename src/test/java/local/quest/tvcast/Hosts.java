/*
 * Starts a stand-in's main class as a process on one host of the test network that .ci/netns
 * makes, and waits for its first output line, which it prints once it is listening.
 */
package local.quest.tvcast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Hosts {
    public static Process start(String host, Class<?> main, String... args) throws IOException {
        List<String> command = new ArrayList<>(Arrays.asList("ip", "netns", "exec",
                System.getenv().getOrDefault("TVCAST_NET", "tvcast") + "-" + host,
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), main.getName()));
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        String ready = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        if (ready == null) {
            throw new IOException(main.getSimpleName() + " did not start on " + host);
        }
        return process;
    }
}
