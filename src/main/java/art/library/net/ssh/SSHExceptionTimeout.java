/*
 * SSHException for timeouts; only this package or subclasses may construct it.
 */
package art.library.net.ssh;

public class SSHExceptionTimeout extends SSHException {
    protected SSHExceptionTimeout(){
        super();
    }
}
