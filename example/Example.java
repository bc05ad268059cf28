import com.cisco.nesla.agent.ISmartAgent;
import com.cisco.nesla.agent.SmartAgentException;
import com.cisco.nesla.agent.SmartAgentFactory;
import com.cisco.nesla.agent.TechSupportInfo;
import com.cisco.nesla.agent.UDI;
import com.cisco.nesla.plugin.DefaultCommunication;
import com.cisco.nesla.plugin.DefaultCrypto;
import com.cisco.nesla.plugin.DefaultPlatformDependent;
import com.cisco.nesla.plugin.DefaultPlatformIndependent;

import java.nio.file.Files;

/**
 * The caller's part of embedding the agent: create it with the default plugins on a fresh
 * directory, point it at the back end, enable it, request an entitlement, try to register with the
 * token given on the command line, and print what the agent says.
 *
 * Arguments: TOKEN [BACK_END_URL], the URL by default http://127.0.0.1:8089/
 */
public class Example {

    public static void main(String[] args) throws Exception {
        String token = args.length > 0 ? args[0] : "";
        String url = args.length > 1 ? args[1] : "http://127.0.0.1:8089/";

        DefaultPlatformDependent pd = new DefaultPlatformDependent();
        pd.setTrustedStorePath(Files.createTempDirectory("agent").toString());
        pd.setUDI(new UDI("EXAMPLE-PID", "EXAMPLE-SN", "V01", null, null, null, null)); // the device's identity
        DefaultCommunication comm = new DefaultCommunication();
        comm.setTransportMode(TechSupportInfo.TransportMode.TransportHTTP);
        comm.setURL(url);
        SmartAgentFactory factory = new SmartAgentFactory(comm, new DefaultPlatformIndependent(), pd,
                new DefaultCrypto(), n -> System.out.println("notification: " + n));

        ISmartAgent agent = factory.getSmartAgent();
        agent.enable();
        agent.requestEntitlement("regid.2024-01.com.example.Feature", "1.0", 1,
                n -> System.out.println("entitlement: " + n));
        try {
            agent.register(token, false);
        } catch (SmartAgentException e) {
            System.out.println("register: " + e.getStatusCode());
        }
        Thread.sleep(3000); // the reply to the registration comes back on the agent's own thread

        System.out.println(agent.dumpShowCommandOutput(TechSupportInfo.ShowCommandType.ShowLicenseStatus));
        agent.disable();
        System.exit(0);
    }
}
