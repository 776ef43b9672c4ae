package com.sap.relayserver;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Starts a program or the stand-in as a child JVM, the way the README starts them */
class Child {
    static Process start(String... args) throws IOException {
        List<String> command = new ArrayList<String>();
        // The java of the JVM running the tests, not whichever one is on PATH.
        command.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
        command.addAll(Arrays.asList(args));
        // stderr is merged into the output, so a child's stack trace reaches the assertion
        // message.
        return new ProcessBuilder(command).redirectErrorStream(true).start();
    }
    // Runs a class of target/classes to its end and gives what it printed.
    static String run(int expectedExitCode, String... classAndArgs) throws Exception {
        // Relative to the working directory, so the tests must run from the project root after
        // compiling.
        List<String> args = new ArrayList<String>(Arrays.asList("-cp", "target/classes"));
        args.addAll(Arrays.asList(classAndArgs));
        Process p = start(args.toArray(new String[0]));
        // Reads everything before waitFor, so a full output pipe cannot stall the child.
        String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(output, expectedExitCode, p.waitFor());
        return output;
    }
}
