import com.lanrovex.dj.inst.AgentServer;
import com.lanrovex.dj.inst.ClazzDefinition;
import com.lanrovex.dj.inst.ClazzReloader;

/**
 * Swaps Greeter for the changed version built from example/changed/Greeter.java.
 * Arguments: the agent jar, and the folder that holds the changed Greeter.class.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        AgentServer.startAgent(args[0]);
        ClazzDefinition.BinDir = args[1];
        Greeter greeter = new Greeter();
        System.out.println("before: " + greeter.greet());
        ClazzReloader.getInstance().reloadClass(new ClazzDefinition("Greeter"));
        System.out.println("after: " + greeter.greet());
    }
}

class Greeter {

    String greet() {
        return "hello";
    }
}
