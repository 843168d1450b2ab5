package art.library.net.modbus;

import java.net.InetSocketAddress;
import java.net.Socket;

public class ProtocoloModbus
{
	// Timeout de conexion y de lectura (ms), como ReaderModbus por defecto
	private static final int TIMEOUT=1000;

	public static Socket getSocket(String address,int port) throws Exception
	{
		Socket socket=new Socket();
		try
		{
			socket.connect(new InetSocketAddress(address,port),TIMEOUT);
			socket.setSoTimeout(TIMEOUT);
			return socket;
		}
		catch(Exception e)
		{
			closeSocket(socket);
			throw e;
		}
	}

	public static void closeSocket(Socket socket)
	{
		try
		{
			socket.close();
		}
		catch(Exception e)
		{
			// nothing to do here
		}
	}

	// LRC de Modbus ASCII: complemento a dos de la suma de 8 bits
	public static byte LRC(byte[] data)
	{
		int suma=0;
		for(int i=0;i<data.length;i++)
			suma+=data[i]&0xFF;
		return (byte)(-suma);
	}

	// CRC-16/Modbus: crc[0] byte bajo, crc[1] byte alto
	public static int[] CRC(byte[] data,int offset,int length)
	{
		int crc=0xFFFF;
		for(int i=offset;i<offset+length;i++)
		{
			crc^=data[i]&0xFF;
			for(int j=0;j<8;j++)
				crc=((crc&1)!=0)?(crc>>1)^0xA001:crc>>1;
		}
		return new int[]{crc&0xFF,(crc>>8)&0xFF};
	}
}
