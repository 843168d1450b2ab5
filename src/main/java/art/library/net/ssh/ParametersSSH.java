/*
 * Holds SSH connection settings as public, mutable fields; port defaults to the standard SSH port.
 */
package art.library.net.ssh;

public class ParametersSSH {
    public String username;
    public String password;
    public String host;
    public int port = 22;
    public int timeoutSession = 0;
    public int timeoutChannel = 0;
    public int linkControl = 5000;
    public int dataLength = 8 * 1024;
}
