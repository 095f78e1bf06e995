/*
 * Integration tests that start the agent once, then compile changed versions of small classes into
 * a shared temp folder and reload them. The compile helper also points ClazzDefinition.BinDir at
 * that folder, so it must run before any ClazzDefinition is built, because the constructor reads
 * the class file. Each test then checks that the new method body is used.
 */
package com.lanrovex.dj.inst;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.lang.instrument.ClassDefinition;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs against the agent jar that the build made, in a JVM that allows attaching to itself.
 */
class AgentIT {

    /**
     * Shared by all tests, so each test compiles a differently named class and no test overwrites
     * another's file.
     */
    @TempDir
    static Path bin;

    @BeforeAll
    static void startAgent() {
        // The agent jar path comes from the agent.jar system property.
        AgentServer.startAgent(System.getProperty("agent.jar"));
    }

    @Test
    void startAgentSetsInstance() {
        assertNotNull(ClazzReloader.getInstance());
    }

    @Test
    void reloadsClazzDefinitions() throws Exception {
        // Instances are created before the reload, so the assertions show that existing objects
        // pick up the new bodies.
        Alpha alpha = new Alpha();
        Beta beta = new Beta();
        compile("Alpha", "alpha2");
        compile("Beta", "beta2");
        // Both classes are reloaded in a single varargs call.
        ClazzReloader.getInstance().reloadClass(new ClazzDefinition(Alpha.class.getName()),
                new ClazzDefinition(Beta.class.getName()));
        assertEquals("alpha2", alpha.value());
        assertEquals("beta2", beta.value());
    }

    @Test
    void reloadsClassDefinition() throws Exception {
        Gamma gamma = new Gamma();
        // Raw bytes are read from the path that compile returns, to exercise the plain
        // ClassDefinition overload.
        byte[] bytes = Files.readAllBytes(compile("Gamma", "gamma2"));
        ClazzReloader.getInstance().reloadClass(new ClassDefinition(Gamma.class, bytes));
        assertEquals("gamma2", gamma.value());
    }

    @Test
    void retransformKeepsLastRedefinition() throws Exception {
        compile("Delta", "delta2");
        ClazzDefinition delta = new ClazzDefinition(Delta.class.getName());
        ClazzReloader.getInstance().reloadClass(delta);
        // Retransforming after the redefinition must keep the redefined body, so value() still
        // returns delta2.
        ClazzReloader.getInstance().retransformClasses(delta);
        assertEquals("delta2", new Delta().value());
    }

    /** Compiles a changed version of a class below into BinDir, and returns its class file. */
    private static Path compile(String name, String value) throws Exception {
        Path source = bin.resolve(name + ".java");
        Files.writeString(source, "package com.lanrovex.dj.inst; class " + name
                + " { String value() { return \"" + value + "\"; } }");
        // Output lands in package folders under bin, matching the path returned below.
        ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", bin.toString(), source.toString());
        ClazzDefinition.BinDir = bin.toString();
        return bin.resolve("com/lanrovex/dj/inst/" + name + ".class");
    }
}

/**
 * Originals live in the same package as the generated sources, so the compiled files replace these
 * classes.
 */
class Alpha { String value() { return "alpha"; } }

class Beta { String value() { return "beta"; } }

class Gamma { String value() { return "gamma"; } }

class Delta { String value() { return "delta"; } }
