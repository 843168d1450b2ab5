/*
 * Keeps an interactive shell over SSH open to one host and lets callers send command lines and
 * read the output as text. run connects once, then every linkControl milliseconds reconnects
 * either the whole session or only the shell channel when one has dropped, until close sets salir.
 * Shell output flows into a pipe whose input end the read methods poll. Every public I/O method
 * takes the same Mutex write lock that conectar and channel reconnection take. An optional
 * listener is told when connecting starts, when the channel connects and when everything is torn
 * down.
 */
package art.library.net.ssh;

import art.library.utils.synchro.Mutex;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;

public class SSH extends Thread {
    private ParametersSSH   parameters;
    private JSch            jsch            = null;
    private Session         session         = null;
    private Channel         channel         = null;

    /**
     * The channel writes into pos and readers poll pis; both are replaced on each channel
     * reconnection.
     */
    private PipedOutputStream  pos             = null;
    private PipedInputStream   pis             = null;

    private BufferedReader     reader          = null;
    private PrintStream         writer          = null;

    private SSHListener         listener        = null;
    private Mutex               mutex           = new Mutex();

    /**
     * Set only by close; run checks it before each reconnection attempt.
     */
    private volatile boolean    salir           = false;
    /**
     * Scratch buffer shared by leer and leerLinea; its size, dataLength, caps how many bytes one
     * read returns.
     */
    private byte []             data             = null;

    public SSH(ParametersSSH parameters){
        this.parameters = parameters;
        this.data = new byte [parameters.dataLength];
        jsch = new JSch();
    }

    public void setListener(SSHListener listener){
        this.listener = listener;
    }

    /**
     * Any exception, such as session or channel being null before connecting, counts as not
     * connected.
     */
    public boolean isConnected(){
        try {
            return session.isConnected() && channel.isConnected();
        } catch (Exception e){
            return false;
        }
    }

    public void close(){
        salir = true;
        desconectar();
    }

    /**
     * Sleep interruptions are ignored, so only salir ends the loop.
     */
    public void run(){
        conectar();
        while (!salir){
            reconectar();
            try {
                sleep(parameters.linkControl);
            } catch (Exception exception){

            }
        }
    }

    /**
     * Any failure, including Not connected, is wrapped in SSHException.
     */
    public void send(String command) throws SSHException {
        mutex.lockWrite();
        try {
            enviar(command);
        } catch (Exception exception){
            throw new SSHException(exception);
        } finally {
            mutex.releaseWrite();
        }
    }

    /**
     * Lee los datos disponibles y si ninguno es recibido falla al expirar el
     * timeout
     *
     * @param timeout milisegundos
     * @return String leido
     * @throws SSHExceptionTimeout timeout
     * @throws SSHException error inesperado
     */
    public String read(long timeout) throws SSHExceptionTimeout, SSHException {
        // Timeouts pass through as SSHExceptionTimeout so callers can tell them from other
        // failures, which are wrapped.
        mutex.lockWrite();
        try {
            return leer(timeout);
        } catch (SSHExceptionTimeout exceptionTimeout){
            throw exceptionTimeout;
        } catch (Exception exception){
            throw new SSHException(exception);
        } finally {
            mutex.releaseWrite();
        }
    }

    /**
     * Joins chunks until ending appears, compared case-insensitively, then removes ending with a
     * case-sensitive replace and trims. For example, ending "$" with chunks "ls\nfile" and "\n$ "
     * gives "ls\nfile". The timeout applies to each chunk, so output that keeps arriving extends
     * the call.
     */
    public String read(String ending, long timeout) throws SSHExceptionTimeout, SSHException {
        mutex.lockWrite();
        String  respuesta;
        String  resultado = new String();

        try {
            do {
                respuesta = leer(timeout);
                resultado += respuesta;
            } while (resultado.toLowerCase().contains(ending.toLowerCase()) == false);

            respuesta = resultado.replace(ending, "");

            return respuesta.trim();
        } catch (SSHExceptionTimeout exceptionTimeout){
            throw exceptionTimeout;
        } catch (Exception exception){
            throw new SSHException(exception);
        } finally {
            mutex.releaseWrite();
        }
    }

    public String readLine(long timeout) throws SSHExceptionTimeout, SSHException {
        mutex.lockWrite();
        try {
            return leerLinea(timeout);
        } catch (SSHExceptionTimeout exceptionTimeout){
            throw exceptionTimeout;
        } catch (Exception exception){
            throw new SSHException(exception);
        } finally {
            mutex.releaseWrite();
        }
    }

    /**
     * Works like read(ending, timeout) after sending command, and also removes the echoed command
     * text wherever it appears in the output.
     */
    public String receive(String command, String ending, long timeout) throws SSHExceptionTimeout, SSHException {
        mutex.lockWrite();
        String  respuesta;
        String  resultado = new String();
        try {
            enviar(command);
            do {
                respuesta = leer(timeout);
                resultado += respuesta;
            } while (resultado.toLowerCase().contains(ending.toLowerCase()) == false);

            respuesta = resultado.replace(command, "");
            respuesta = respuesta.replace(ending, "");

            return respuesta.trim();
        } catch (SSHExceptionTimeout exceptionTimeout){
            throw exceptionTimeout;
        } catch (Exception exception){
            throw new SSHException(exception);
        } finally {
            mutex.releaseWrite();
        }
    }

    /**
     * Reads and discards one line, with the same timeout and error rules as readLine.
     */
    public void skipLine(long timeout) throws SSHExceptionTimeout, SSHException {
        mutex.lockWrite();
        try {
            leerLinea(timeout);
        } catch (SSHExceptionTimeout exceptionTimeout){
            throw exceptionTimeout;
        } catch (Exception exception){
            throw new SSHException(exception);
        } finally {
            mutex.releaseWrite();
        }
    }

    /**
     * Discards only what is already buffered in the pipe; output that arrives afterwards stays.
     */
    public void skip() throws SSHException {
        mutex.lockWrite();
        try {
            while (pis.available() > 0){
                pis.read();
            }
        } catch (Exception exception){
            throw new SSHException(exception);
        } finally {
            mutex.releaseWrite();
        }
    }

    /**
     * Always tears down first, so calling it while connected drops the live session. Strict host
     * key checking makes connect fail for a host missing from the known hosts file. A
     * JSchException returns false, and the lock is released on every path. A timeoutSession of
     * zero or less connects without a timeout.
     */
    public boolean conectar(){
        mutex.lockWrite();
        desconectar();
        if (listener != null){
            listener.sessionConnecting();
        }
        try {
            session = jsch.getSession(parameters.username, parameters.host, parameters.port);
            session.setPassword(parameters.password);
            jsch.setKnownHosts("~/.ssh/known_hosts");
            session.setConfig("StrictHostKeyChecking", "yes");
            if (parameters.timeoutSession > 0){
                session.connect(parameters.timeoutSession);
            } else {
                session.connect();
            }

            return conectarCanalShell();

        } catch (JSchException exception){

        } finally {
            mutex.releaseWrite();
        }

        return false;
    }

    /**
     * A missing or dropped session means a full conectar. A live session with a dropped channel
     * only reopens the shell channel, under the lock. Errors are ignored so that the polling loop
     * keeps running.
     */
    public void reconectar(){
        if (session == null || channel == null){
            conectar();
            return;
        }
        try {
            if (session.isConnected() == false){
                conectar();
            } else if (channel.isConnected() == false){
                mutex.lockWrite();
                conectarCanalShell();
                mutex.releaseWrite();
            }
        } catch (Exception exception){

        }
    }

    /**
     * Runs with the mutex held. The old channel and streams are closed first, so unread output is
     * lost. The pipe is built before the channel so the channel's output can go straight into pos.
     * Exceptions are swallowed, and the result, like the connected callback, depends only on
     * whether the channel ended up connected.
     */
    private boolean conectarCanalShell(){
        try {
            if (listener != null){
                listener.channelConnecting();
            }
            if (channel != null){
                channel.disconnect();
                writer.close();
                reader.close();
                pos.close();
            }
            pos     = new PipedOutputStream();
            pis     = new PipedInputStream(pos);
            reader  = new BufferedReader(new InputStreamReader(pis));
            channel = session.openChannel("shell");
            channel.setOutputStream(pos);
            writer = new PrintStream(channel.getOutputStream());
            if (parameters.timeoutChannel > 0){
                channel.connect(parameters.timeoutChannel);
            } else {
                channel.connect();
            }
        } catch (Exception exception){

        }
        if (channel != null){
            if (listener != null && channel.isConnected()){
                listener.connected();
            }
            return channel.isConnected();
        }
        return false;
    }

    /**
     * Close errors are ignored. The fields are then nulled, so later send and read calls fail with
     * Not connected and reconectar does a full connect. The listener's disconnected fires on every
     * call, even when nothing was open.
     */
    private void desconectar(){
        if (channel != null){
            channel.disconnect();
        }
        if (session != null){
            session.disconnect();
        }
        if (pis != null){
           try {
               pis.close();  
           } catch (Exception ex){

           }
        }
        if (pos != null){
           try {
               pos.close();
           } catch (Exception ex){

           }
        }
        if (reader != null){
            try {
                reader.close();
            } catch (Exception ex){

            }
        }
        if (writer != null){
           try {
               writer.close();  
           } catch (Exception ex){

           }
        }

        channel = null;
        session = null;
        pis     = null;
        pos     = null;
        reader  = null;
        writer  = null;

        if (listener != null){
            listener.disconnected();
        }
    }

    private void enviar(String command) throws SSHException, Exception {
        if (channel == null){
            throw new SSHException("Not connected");
        }
        if (channel.isConnected() == false){
            throw new SSHException("Not connected");
        }
        // println ends the command with the line separator, so the shell sees a complete line;
        // flush pushes it into the channel at once.
        writer.println(command);
        writer.flush();
    }

    /**
     *
     * @param timeout milisegundos
     * @return String
     * @throws Exception
     */
    private String leerLinea(long timeout) throws SSHExceptionTimeout, SSHException, Exception {
        if (channel == null){
            throw new SSHException("Not connected");
        }

        if (channel.isConnected() == false){
            throw new SSHException("Not connected");
        }

        long    timestampfinal = System.currentTimeMillis() + timeout;
        byte [] datos;
        int     apuntador = 0;
        int     dato;
        String  respuesta;

        // ciclo hasta que llegue algun byte
        // o hasta que se cumpla el timeout
        while (pis.available() == 0 &&
               System.currentTimeMillis() < timestampfinal ){
            sleep(5);
        }

        if (System.currentTimeMillis() >= timestampfinal){
            throw new SSHExceptionTimeout();
        }

        dato = pis.read();
        // Leaves one slot for the byte already read, so at most data.length bytes are returned.
        while (pis.available() > 0 && dato != 10 && apuntador < data.length - 1){
            data [apuntador] = (byte) dato;
            apuntador++;
            dato = pis.read();
        }
        if (dato != 10){
            data [apuntador++] = (byte) dato;
        }

        datos = new byte [apuntador];
        System.arraycopy(this.data, 0, datos, 0, apuntador);

        respuesta = new String(datos).trim();

        return respuesta;
    }

    /**
     * Uses the same wait, but returns whatever is available without splitting on newlines or
     * trimming. With dataLength 4 and ten bytes waiting, it returns the first four and leaves six.
     */
    private String leer(long timeout) throws SSHExceptionTimeout, SSHException, Exception {
        if (channel == null){
            throw new SSHException("Not connected");
        }

        if (channel.isConnected() == false){
            throw new SSHException("Not connected");
        }

        long    timestampfinal = System.currentTimeMillis() + timeout;
        byte [] datos;
        String  respuesta;
        int     apuntador = 0;
        int     dato;

        // ciclo hasta que llegue algun byte
        // o hasta que se cumpla el timeout
        while (pis.available() == 0 &&
               System.currentTimeMillis() < timestampfinal ){
            sleep(5);
        }

        if (System.currentTimeMillis() >= timestampfinal){
            throw new SSHExceptionTimeout();
        }

        dato = pis.read();
        while (pis.available() > 0 && apuntador < data.length - 1){
            data [apuntador] = (byte) dato;
            apuntador++;
            dato = pis.read();
        }
        // The last byte read is always kept, so a returned chunk is never empty.
        data [apuntador++] = (byte) dato;

        datos = new byte [apuntador];
        System.arraycopy(this.data, 0, datos, 0, apuntador);

        respuesta = new String(datos);

        return respuesta;
    }
}
