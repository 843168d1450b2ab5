/*
 * Sends a Modbus read-holding-registers request in ASCII framing over a socket and parses the
 * reply line into register values. The socket overload writes a colon, the six request bytes as
 * hex, the inherited LRC and CRLF, then decodes one reply line with getMultipleRegisters. The
 * address overload opens the socket through getSocket; on any failure it closes the socket and
 * returns an empty array.
 */
package art.library.net.modbus;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;

public class ProtocoloModbusASCII extends ProtocoloModbus {
	
	
	public static final byte READ_COILS=0x01;
	public static final byte READ_INPUT_DISCRETES=0x02;
	public static final byte READ_MULTIPLE_REGISTERS=0x03;
	public static final byte READ_INPUT_REGISTERS=0x04;
	public static final byte WRITE_COILS=0x05;
	public static final byte WRITE_SINGLE_REGISTER=0x06;
	public static final byte READ_EXCEPTION_STATUS=0x07;
	public static final byte WRITE_MULTIPLE_REGISTERS=0x10;
	public static final byte FORCE_MULTIPLE_COILS=0x0F;
	public static final byte READ_GENERAL_REFERENCE=0x14;
	public static final byte WRITE_GENERAL_REFERENCE=0x15;
	public static final byte MASK_WRITE_REGISTER=0x16;
	public static final byte MASK_WRITE_REGISTERS=0x17;
	public static final byte READ_FIFO_QUEUE=0x18;
	
	public static int[] readMultipleRegisters(String address, int port, int slave, int register, int quantity) {
		Socket socket=null;
		try {
			socket=getSocket(address,port);
			
			return readMultipleRegisters(socket, slave, register, quantity);
			
		} catch(Exception e) {
			closeSocket(socket);
			return new int[0];
		}
	}
	
	public static int[] readMultipleRegisters(Socket socket, int slave, int register, int quantity) throws Exception {
		
		byte[] data=new byte[6];
		
		data[0]=(byte) slave;
		data[1]=READ_MULTIPLE_REGISTERS;
		data[2]=(byte)((register>>8)&0xFF);
		data[3]=(byte)((register>>0)&0xFF);
		data[4]=(byte)((quantity>>8)&0xFF);
		data[5]=(byte)((quantity>>0)&0xFF);
		
		byte lrc = LRC(data);
		
		// Trama ASCII: ':' + bytes en hexadecimal + LRC + CRLF
		String message=":";
		message+=String.format("%02X", slave);
		message+=String.format("%02X", READ_MULTIPLE_REGISTERS);
		message+=String.format("%02X", (register>>8)&0xFF);
		message+=String.format("%02X", (register>>0)&0xFF);
		message+=String.format("%02X", (quantity>>8)&0xFF);
		message+=String.format("%02X", (quantity>>0)&0xFF);
		message+=String.format("%02X", lrc);
		message+="\r\n";
		
		socket.getOutputStream().write(message.getBytes());
		socket.getOutputStream().flush();
		BufferedReader reader=new BufferedReader(new InputStreamReader(socket.getInputStream()));
		
		
		int[] answer=getMultipleRegisters(reader.readLine());
		// Closing the reader also closes the socket's input stream, and with it the socket, so
		// each socket serves a single request.
		reader.close();
		return answer;
		
	}
	
	/**
	 * Expects ':', two hex digits for the slave, function "03" at positions 3-4, a hex byte count
	 * at 5-6 and four hex digits per word from position 7; for example ":010304000A0014" followed
	 * by the LRC yields {10, 20}, while an exception reply with function 83 fails the function
	 * check.
	 */
	private static int[] getMultipleRegisters(String input) throws Exception {
		
		if(!input.substring(0, 1).equalsIgnoreCase(":")) {
			throw new Exception("Incorrect answer format");
		}
		if(!input.substring(3, 5).equalsIgnoreCase("03")) {
			throw new Exception("Incorrect function");
		}
		int numwords=Integer.parseInt(input.substring(5, 7),16)/2;
		int[] result=new int[numwords];
		
		
		for(int i=0;i<numwords;i++) {
			result[i]=Integer.parseInt(input.substring(7+i*4, 11+i*4),16);
		}
		
		return result;
		
	}

}
