/*
 * Abstract callbacks a subclass implements to hear of SSH connection-state changes.
 */
package art.library.net.ssh;

public abstract class SSHListener {
    public abstract void sessionConnecting();
    public abstract void channelConnecting();
    public abstract void connected();
    public abstract void disconnected();
}
