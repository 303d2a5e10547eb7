/*
 * Runs a line-oriented console server on a background thread, bound to the loopback address so
 * only local connections are accepted. Sessions are served one at a time: each receives the
 * welcome text, then every line is split into a command word and the rest of the line. A line is
 * handled as an exit word, a "!"-prefixed system command, or a call to the injected executor,
 * whose result is sent back followed by a completion marker. A shared redirect flag can copy
 * System.out into the session while a command runs.
 */
package dk.jalrolix.dispatch.core.console;

import com.google.common.base.Splitter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

import org.apache.commons.io.output.TeeOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TelnetServer {

    private static final Logger log = LoggerFactory.getLogger(TelnetServer.class);
    private final int port;
    private final WelcomeProvider welcomeProvider;
    private final CommandExecutor commandExecutor;
    /**
     * Toggled by the "!redirect" system command. Because it is an instance field, the setting
     * carries over into later sessions.
     */
    private boolean redirect = false;

    public TelnetServer() {
        this(1023, null, null);
    }

    public TelnetServer(int port, WelcomeProvider welcomeProvider, CommandExecutor commandExecutor) {
        this.port = port;
        // Null collaborators are replaced by defaults, so the no-argument constructor gives a
        // working echo console on port 1023.
        this.welcomeProvider = welcomeProvider != null ? welcomeProvider : () -> "Welcome to the management console";
        this.commandExecutor = commandExecutor != null ? commandExecutor : (c, a) -> "Executing " + c + " with arguments " + a;
        log.info("Starting console server on port {}", port);
    }

    public void start() {
        new Thread(() -> {
            try {
                // Backlog 0 makes ServerSocket use its default. If binding fails, for example
                // because the port is taken, the outer catch logs the error and the thread ends.
                ServerSocket server = new ServerSocket(port, 0, InetAddress.getLoopbackAddress());

                while (true) {
                    try {
                        // accept blocks, and the session runs on this same thread, so a second
                        // client waits until the current one disconnects.
                        Socket socket = server.accept();
                        log.info("Starting console session");

                        OutputStream os = socket.getOutputStream();
                        // Autoflush is on, so each println reaches the client at once.
                        PrintWriter pw = new PrintWriter(os, true);
                        pw.println(welcomeProvider.getWelcomeMessage());

                        BufferedReader br = new BufferedReader(new InputStreamReader(socket.getInputStream()));

                        String line;
                        while ((line = br.readLine()) != null) {
                            // limit(2) keeps everything after the command word as one argument
                            // string: "t1.list a b" gives command "t1.list" with args "a b". A
                            // blank line gives an empty list.
                            List<String> commandLine = Splitter.on(" ").omitEmptyStrings().limit(2).splitToList(line);
                            if (commandLine.isEmpty()) {
                                pw.println("Invalid command " + line);
                            } else {
                                String command = commandLine.get(0);
                                log.info("Received console command {}", command);

                                if (isExitCommand(command)) {
                                    // After the socket closes, the next readLine throws an
                                    // IOException, which the catch below treats as the end of the
                                    // session.
                                    pw.close();
                                    socket.close();
                                } else if (isSystemCommand(command)) {
                                    executeSystemCommand(pw, command.substring(1));
                                } else {
                                    PrintStream oldOut = System.out;
                                    try {
                                        // The tee writes both to the previous System.out and to
                                        // the client socket. It is installed only while redirect
                                        // is on, and finally restores the old stream. Because
                                        // System.out is process-wide, output from other threads
                                        // also reaches the client during the command.
                                        TeeOutputStream tee = new TeeOutputStream(oldOut, os);
                                        if (redirect) {
                                            System.setOut(new PrintStream(tee));
                                        }
                                        String result = commandExecutor.execute(command, commandLine.size() > 1 ? commandLine.get(1) : "");
                                        pw.println(result);
                                        pw.println("Execution complete");
                                    } catch (ConsoleCommandNotFoundException e) {
                                        log.warn("Command not found {}", command, e);
                                        pw.println("Command not found " + command);
                                    } catch (ConsoleCommandException e) {
                                        log.error("Error executing command line {}", commandLine, e);
                                        pw.println("Error executing command " + command + " error: " + e.getMessage());
                                    } catch (RuntimeException e) {
                                        log.error("Error executing command line {}", commandLine, e);
                                        pw.println("Error executing command " + command + " error: " + e.getMessage());
                                    } finally {
                                        if (redirect) {
                                            System.setOut(oldOut);
                                        }
                                    }
                                }
                            }
                        }

                    } catch (IOException e) {
                        log.info("Session closed");
                    }

                }
            } catch (IOException e) {
                log.error("Error listening for console connections", e);
            }
        }).start();
    }

    private void executeSystemCommand(PrintWriter pw, String command) {
        if ("redirect".equals(command)) {
            // Each "!redirect" flips the flag, so two in a row restore the earlier setting.
            redirect = !redirect;
            pw.println("Setting redirection of System.out to " + (redirect ? "on" : "off"));
        } else {
            pw.println("Unknown system command " + command);
        }
    }

    private boolean isSystemCommand(String command) {
        return command != null && command.startsWith("!");
    }

    private boolean isExitCommand(String command) {
        // Exit words match case-insensitively, so "QUIT" also ends the session.
        return "exit".equalsIgnoreCase(command) || "close".equalsIgnoreCase(command) || "quit".equalsIgnoreCase(command);
    }

    /**
     * Supplies the text sent when a session opens.
     */
    public interface WelcomeProvider {

        String getWelcomeMessage();
    }

    /**
     * Runs a command with its argument string and returns the text to send back to the client.
     */
    public interface CommandExecutor {

        String execute(String command, String args);
    }
}
