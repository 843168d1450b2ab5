package art.library.net;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.Callable;

/** A peer process that a test starts on 127.0.0.1 and stops after; its output goes to target/NAME.log. */
public final class Peer implements AutoCloseable
{
	private final Process process;
	private final File log;

	public Peer(String name,Map<String,String> environment,String... command) throws Exception
	{
		log=new File("target",name+".log");
		// Merging stderr into the log lets awaitOutput and the timeout message see both streams.
		ProcessBuilder builder=new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log);
		builder.environment().putAll(environment);
		process=builder.start();
	}

	public static int freePort() throws Exception
	{
		// Port 0 makes the system pick a free port. The socket is closed on return, so the peer
		// must bind the port itself.
		try(ServerSocket socket=new ServerSocket(0))
		{
			return socket.getLocalPort();
		}
	}

	/** Waits until the peer accepts TCP connections on the port. */
	public Peer awaitTcp(int port) throws Exception
	{
		return await(()->
		{
			try(Socket socket=new Socket("127.0.0.1",port))
			{
				return true;
			}
			catch(Exception notYet)
			{
				return false;
			}
		});
	}

	/** Waits until the peer has printed the text. */
	public Peer awaitOutput(String text) throws Exception
	{
		return await(()->Files.readString(log.toPath()).contains(text));
	}

	private Peer await(Callable<Boolean> ready) throws Exception
	{
		// Polls every 100 ms for up to 15 s. An exception from the check ends the wait at once.
		for(long end=System.currentTimeMillis()+15000;System.currentTimeMillis()<end;Thread.sleep(100))
		{
			if(ready.call())
				return this;
		}
		// The whole log goes into the message so a failed start shows its own output.
		throw new IllegalStateException("peer not ready: "+Files.readString(log.toPath()));
	}

	@Override
	public void close() throws Exception
	{
		process.destroy();
		// Waiting for the process to end frees its port, so a restarted peer can bind the same
		// one.
		process.waitFor();
	}
}
