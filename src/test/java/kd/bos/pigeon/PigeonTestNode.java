/*
 * Starts another JVM running this class's main with the same java and classpath, and reads its
 * merged output into a queue on a daemon thread. main registers the consumers, starts an RPC
 * server on a free port and prints "port:" with the bound port, which the constructor waits for;
 * tests then wait for "received:" lines with nextLine. writeMonitorNode publishes or removes the
 * monitor node through which the other instances find this node.
 */
package kd.bos.pigeon;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import kd.bos.framework.zoowhisper.ZooEventifyCenterFactory;
import kd.bos.mq.pigeon.PigeonConsumerManager;
import kd.bos.service.invoke.endpoint.EndPointInvokeServiceHelper;
import kd.bos.util.CoreConstants;

/**
 * Another pigeon node, in a JVM of its own: it serves RPC and consumes the queues of the setting
 * test.queues, printing each body, until its input closes.
 */
public class PigeonTestNode {

    public final String instanceId;
    public final int rpcPort;
    private final Process process;
    /**
     * Filled by the reader thread and drained by nextLine, which discards each line it passes
     * over.
     */
    private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();

    public static void main(String[] args) throws Exception {
        // The empty default splits into one empty name, which is skipped.
        for (String queueName : System.getProperty("test.queues", "").split(",")) {
            if (!queueName.isEmpty()) {
                PigeonConsumerManager.register(queueName, 2, body -> System.out.println("received:" + new String(body, StandardCharsets.UTF_8)));
            }
        }
        // startServer(0) returns the port it bound, printed so the parent process can read it.
        System.out.println("port:" + EndPointInvokeServiceHelper.startServer(0));
        while (System.in.read() != -1) {
        }
        System.exit(0);
    }

    /**
     * Starts a node with the given settings ("key=value") and waits for its RPC port.
     */
    public PigeonTestNode(String instanceId, String... settings) throws Exception {
        this.instanceId = instanceId;
        List<String> command = new ArrayList<>();
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        // The instance id and each setting become -D system properties of the child.
        command.add("-DinstanceId=" + instanceId);
        command.add("-Dorg.slf4j.simpleLogger.defaultLogLevel=warn");
        for (String setting : settings) {
            command.add("-D" + setting);
        }
        command.add(PigeonTestNode.class.getName());
        // Merging stderr into stdout lets one reader collect all output and keeps the child from
        // blocking on a full error pipe.
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.add(line);
                }
            } catch (Exception ignored) {
            }
        });
        // A daemon reader does not keep the test JVM alive.
        reader.setDaemon(true);
        reader.start();
        // Waits up to 30 s; without a port line, line is null and the constructor throws.
        String line = nextLine("port:", 30000);
        rpcPort = Integer.parseInt(line.substring("port:".length()));
    }

    /**
     * The next output line starting with prefix, or null after the timeout.
     */
    public String nextLine(String prefix, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        // The first poll waits the full timeout and later ones only the time left to the deadline;
        // once the deadline has passed, poll returns null at once on an empty queue.
        for (String line = lines.poll(timeoutMillis, TimeUnit.MILLISECONDS); line != null; line = lines.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) {
            if (line.startsWith(prefix)) {
                return line;
            }
        }
        return null;
    }

    public void stop() {
        // Ends the child; its output stream closes and the reader thread finishes.
        process.destroy();
    }

    /**
     * Writes or (null port) removes a monitor node, as each instance's platform does.
     */
    public static void writeMonitorNode(String instanceId, Integer rpcPort, String appIds) {
        ZooEventifyCenterFactory.getMessageCenter().setNode("configUrl", CoreConstants.MONITORROOTPATH, instanceId + "(app)",
                rpcPort == null ? null : "{\"instanceId\":\"" + instanceId + "\",\"appName\":\"app\",\"ip\":\"127.0.0.1\",\"rpcPort\":\""
                        + rpcPort + "\"" + (appIds == null ? "" : ",\"appIds\":[\"" + appIds.replace(",", "\",\"") + "\"]") + "}");
    }
}
