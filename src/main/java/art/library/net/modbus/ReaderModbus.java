/*
 * Reads a run of holding registers from a Modbus TCP device into an int array and then hands them
 * out through a cursor. loadRegisters must run first: it fills data and resets the cursor. The
 * read methods then take words from the cursor in order, while skip and seek move it. Built with
 * an address, the reader opens and reopens its own socket; built with a socket, it uses that
 * socket as given.
 */
package art.library.net.modbus;

import java.net.InetSocketAddress;
import java.net.Socket;

public class ReaderModbus
{
	private int[] data;

	private int apuntador=0;

	private Socket socket=null;
	private String address=null;
	private int port=0;
	private int timeout=1000;
	private int retries=0;

	public ReaderModbus(String address,int port,int timeout,int retries)
	{
		this.address=address;
		this.port=port;
		this.timeout=timeout;
		this.retries=retries;
	}

	public ReaderModbus(Socket socket)
	{
		this.socket=socket;
	}

	public void close()
	{
		disconnect();
	}

	/**
	 * Runs at least one try, each of which rebuilds data and rereads every block from unit 1; if
	 * every try fails, the last exception is thrown. For example, length 300 sends requests for
	 * 125, 125 and 50 registers at address, address+125 and address+250, and returns 300.
	 */
	public int loadRegisters(int address,int length) throws Exception
	{
		int retries=Math.max(1,this.retries);

		Exception exception=null;

		for(int i=0;i<retries;i++)
		{
			try
			{
				connect();

				data=new int[length];
				apuntador=0;

				int readed=0;

				// Lectura en bloques de hasta 125 registros
				for(int j=0;j<length;j+=125)
				{
					int L=Math.min(125,length-j);

					socket.getOutputStream().write(ProtocoloModbusTCP.readMultipleRegisters(1,address+j,L));
					socket.getOutputStream().flush();

					System.arraycopy(ProtocoloModbusTCP.respuestaReadMultipleRegisters(socket.getInputStream(),L),0,data,j,L);

					readed+=L;
				}
				return readed;
			}
			catch(Exception e)
			{
				exception=e;
				// a socket of its own is opened again on the next try: it may be dead or hold part of an answer
				if(this.address!=null)
					disconnect();
			}
		}
		throw exception;
	}

	public int[] read()
	{
		return data;
	}

	public float readFloat32()
	{
		// The low word comes first because Java evaluates the left operand first; e.g. data
		// {0x0000, 0x3F80} gives bits 0x3F800000, which is 1.0f.
		return Float.intBitsToFloat((data[apuntador++]<<0)+(data[apuntador++]<<16));
	}

	public int readInt16()
	{
		return data[apuntador++];
	}

	public int readInt32()
	{
		return (data[apuntador++]<<0)+(data[apuntador++]<<16);
	}

	/**
	 * Bit i of the next word goes to data[i]; e.g. 0x0005 gives true, false, true.
	 */
	public void readBool(boolean[] data)
	{
		int value=readInt16();

		long mask=0x0001;

		for(int i=0;i<data.length;i++)
		{
			data[i]=(value&mask)>0;
			mask<<=1;
		}

	}

	public void skip(int number)
	{
		apuntador+=number;
	}

	public void seek(int position)
	{
		apuntador=position;
	}

	private void connect() throws Exception
	{
		try
		{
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
