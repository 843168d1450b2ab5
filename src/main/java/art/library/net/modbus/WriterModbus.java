/*
 * Writes single registers, blocks of registers or one coil on a Modbus TCP device, always at unit
 * 1, and checks the reply before returning. Each call first connects when the writer was built
 * with an address, then sends the request and parses the reply on the same socket. On failure the
 * exception passes through reset.
 */
package art.library.net.modbus;

import java.net.InetSocketAddress;
import java.net.Socket;

public class WriterModbus
{
	private Socket socket;

	private String address=null;
	private int port=0;
	private int timeout=1000;
	private int retries=0;

	public WriterModbus(String address,int port,int timeout,int retries)
	{
		this.address=address;
		this.port=port;
		this.timeout=timeout;
		this.retries=retries;
	}

	public WriterModbus(Socket socket)
	{
		this.socket=socket;
	}

	public void close()
	{
		disconnect();
	}

	/**
	 * value goes out as 16 bits and must be in 0..65535, or the echoed value will not match.
	 */
	public void setRegister(int address, int value) throws Exception
	{
		connect();

		try
		{
			socket.getOutputStream().write(ProtocoloModbusTCP.writeSingleRegister(1,address,value));
			ProtocoloModbusTCP.respuestaWriteSingleRegister(socket.getInputStream(),address,value);
		}
		catch(Exception e)
		{
			throw reset(e);
		}
	}

	public void setRegisters(int address, int[] values) throws Exception
	{
		connect();

		try
		{
			socket.getOutputStream().write(ProtocoloModbusTCP.writeMultipleRegisters(1,address,values));
			// The reply is checked only for the address and the count, values.length.
			ProtocoloModbusTCP.respuestaWriteMultipleRegisters(socket.getInputStream(),address,values.length);
		}
		catch(Exception e)
		{
			throw reset(e);
		}
	}

	/**
	 * Any nonzero value switches the coil on.
	 */
	public void setCoil(int address, int value) throws Exception
	{
		connect();

		try
		{
			socket.getOutputStream().write(ProtocoloModbusTCP.writeCoil(1,address,value));
			ProtocoloModbusTCP.respuestaWriteCoil(socket.getInputStream(),address,value);
		}
		catch(Exception e)
		{
			throw reset(e);
		}
	}

	// A socket of its own is opened again on the next call: it may be dead or hold part of an answer
	private Exception reset(Exception e)
	{
		if(address!=null)
			disconnect();
		return e;
	}

	private void connect() throws Exception
	{
		try
		{
			// When a socket was given to the constructor, address is null, so that socket is used
			// as it is and never reopened.
			if(address==null)
				return;

			if(socket==null||!socket.isConnected())
			{
				disconnect();

				socket=new Socket();
				socket.connect(new InetSocketAddress(address,port),timeout);
				socket.setSoTimeout(timeout);
			}
		}
		catch(Exception exception)
		{
			disconnect();
			throw exception;
		}
	}

	private void disconnect()
	{
		try
		{
			socket.close();
		}
		catch(Exception e)
		{
			// nothing to do here
		}

		socket=null;
	}
}
