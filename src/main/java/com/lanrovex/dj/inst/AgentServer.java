/*
 * Attaches to this same JVM through the Attach API and loads an agent jar into it, at most once
 * per process. startAgent sets the static started flag before attaching, and pid() derives the
 * process id from the runtime MXBean name. Attach and load failures are only logged, and because
 * the flag stays set, a failed attempt is never retried.
 */
package com.lanrovex.dj.inst;

import com.sun.tools.attach.AgentInitializationException;
import com.sun.tools.attach.AgentLoadException;
import com.sun.tools.attach.AttachNotSupportedException;
import com.sun.tools.attach.VirtualMachine;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * @Description agent服务类
 *
 */
public class AgentServer {

    private static Log log = LogFactory.getLog(AgentServer.class);

    /**
     * Shared by all callers; flipped on the first call whether or not the load then succeeds.
     */
    private static AtomicBoolean started = new AtomicBoolean(false);

    /**
     * 将agent加载到当前虚拟机
     * @Param agentJarFile agent的jar文件路径
     * @return void
     */
    public static void startAgent(String agentJarFile) {
        // 只允许加载一次
        if (started.compareAndSet(false, true)) {
            try {
                // Attaches to the current process's own id, so the agent is loaded into the JVM
                // that calls this method.
                VirtualMachine vm = VirtualMachine.attach(pid());
                try {
                    vm.loadAgent(agentJarFile);
                } finally {
                    // Ends the attach session, also after a failed load; a loaded agent stays in the JVM.
                    vm.detach();
                }
            } catch (AttachNotSupportedException e) {
                // Each failure is logged and swallowed, so callers cannot tell from this method
                // whether the agent loaded.
                log.error(e);
            } catch (IOException e) {
                log.error(e);
            } catch (AgentLoadException e) {
                log.error(e);
            } catch (AgentInitializationException e) {
                log.error(e);
            } catch (SecurityException e) {
                log.error(e);
            }
        }

    }

    private static String pid() {
        String name = ManagementFactory.getRuntimeMXBean().getName();
        // For a name such as 12345@host, the part before the first @ gives 12345.
        return name.split("@")[0];
    }

}
