/*
 * Exception that keeps two texts, a short message and a stack-trace string, both set once by
 * protected constructors.
 */
package art.library.net.ssh;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

public class SSHException extends Exception {
    private String stacktrace;
    private String message;

    protected SSHException(){
        this.message     = "";
        this.stacktrace = "";
    }

    protected SSHException(String message){
        this.message     = message;
        // For a plain message, the stack-trace text is just the message itself.
        this.stacktrace = message;
    }

    protected SSHException(Exception exception){
        Writer      result    = new StringWriter();
        PrintWriter printWriter = new PrintWriter(result);

        // Prints the wrapped exception's full trace into a string, so its detail survives as text;
        // no cause is chained.
        exception.printStackTrace(printWriter);
        this.stacktrace = result.toString();
        this.message     = exception.toString();
    }

    /**
     * Returns only the message, without the usual class-name prefix.
     */
    public String toString(){
        return message;
    }

    public String getMessage(){
        return message;
    }

    public String getStackTraceMessage(){
        return stacktrace;
    }
}
