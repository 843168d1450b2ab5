package art.library.net.modbus;

import static org.junit.jupiter.api.Assertions.*;

import art.library.net.Peer;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Map;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Modbus TCP, RTU over TCP and ASCII over TCP against stubs/modbus_device.py: holding register i starts at i, input register i at 1000+i, even coils on. */
class ModbusTest
{
	static int tcp,rtu,ascii;
	static Peer[] devices=new Peer[3];

	@BeforeAll
	static void startDevices() throws Exception
	{
		tcp=Peer.freePort();
		rtu=Peer.freePort();
		ascii=Peer.freePort();
		// Each framer runs in its own Python process. awaitTcp blocks until it listens.
		devices[0]=device("tcp",tcp);
		devices[1]=device("rtu",rtu);
		devices[2]=device("ascii",ascii);
	}

	static Peer device(String framer,int port) throws Exception
	{
		return new Peer("modbus-"+framer,Map.of(),"/usr/bin/python3","stubs/modbus_device.py",framer,String.valueOf(port)).awaitTcp(port);
	}

	@AfterAll
	static void stopDevices() throws Exception
	{
		// A device that failed to start leaves its slot null.
		for(Peer device:devices)
			if(device!=null)
				device.close();
	}

	@Test
	void readerLoadsTwoBlocksAndDecodesInLibraryWordOrder() throws Exception
	{
		ReaderModbus reader=new ReaderModbus("127.0.0.1",tcp,1000,1);
		// A read of 150 registers needs two requests, since one Modbus read holds at most 125.
		// Register i holds i, so index 149 reads 149.
		assertEquals(150,reader.loadRegisters(0,150));
		assertEquals(149,reader.read()[149]);
		assertEquals(0,reader.readInt16());
		// Registers 1 and 2 come low word first: 1+(2<<16) = 131073.
		assertEquals(1+(2<<16),reader.readInt32());
		assertEquals(Float.intBitsToFloat(3+(4<<16)),reader.readFloat32());
		boolean[] bits=new boolean[3];
		// The cursor is now at register 5, which holds 5 = 0b101. Bits come lowest first: true,
		// false, true.
		reader.readBool(bits);
		assertArrayEquals(new boolean[]{true,false,true},bits);
		// seek(130) then skip(1) lands on register 131, which holds 131.
		reader.seek(130);
		reader.skip(1);
		assertEquals(131,reader.readInt16());
		reader.close();
	}

	@Test
	void readerReportsAnAddressTheDeviceDoesNotHold()
	{
		ReaderModbus reader=new ReaderModbus("127.0.0.1",tcp,1000,1);
		// The device holds no register at 300 and answers with a Modbus exception, not a timeout.
		ExcepcionModbus e=assertThrows(ExcepcionModbus.class,()->reader.loadRegisters(300,2));
		assertEquals(ExcepcionModbus.ILLEGAL_DATA_ADDRESS,e.getErrorCode());
		assertEquals("Illegal data address. Dependant on the request",e.getMessage());
		reader.close();
	}

	@Test
	void writerSetsRegistersAndCoils() throws Exception
	{
		WriterModbus writer=new WriterModbus("127.0.0.1",tcp,1000,1);
		writer.setRegister(160,4242);
		writer.setRegisters(161,new int[]{7,8});
		// Coil 101 is odd, so it starts off. Reading 1 back below shows the write landed.
		writer.setCoil(101,1);
		writer.close();
		ReaderModbus reader=new ReaderModbus("127.0.0.1",tcp,1000,1);
		reader.loadRegisters(160,3);
		assertArrayEquals(new int[]{4242,7,8},reader.read());
		reader.close();
		try(Socket socket=new Socket("127.0.0.1",tcp))
		{
			socket.getOutputStream().write(ProtocoloModbusTCP.readCoil(1,101));
			assertArrayEquals(new int[]{1},ProtocoloModbusTCP.respuestaReadCoil(socket.getInputStream()));
		}
	}

	@Test
	void tcpFramesOnTheCallersSocket() throws Exception
	{
		try(Socket socket=new Socket("127.0.0.1",tcp))
		{
			socket.getOutputStream().write(ProtocoloModbusTCP.readInputRegisters(1,10,2));
			// Input register i holds 1000+i, so 10 and 11 read as 1010 and 1011.
			assertArrayEquals(new int[]{1010,1011},ProtocoloModbusTCP.respuestaReadInputRegisters(socket.getInputStream(),2));
			socket.getOutputStream().write(ProtocoloModbusTCP.readInputDiscrete(1,4));
			// Discrete input 4 is even, so it is on.
			assertArrayEquals(new int[]{1},ProtocoloModbusTCP.respuestaReadInputDiscretes(socket.getInputStream()));
			socket.getOutputStream().write(ProtocoloModbusTCP.writeCoil(1,103,0));
			ProtocoloModbusTCP.respuestaWriteCoil(socket.getInputStream(),103,0);
			// ProtocolModbusASCII frames and parses MBAP here, the same way the TCP device
			// expects.
			socket.getOutputStream().write(ProtocolModbusASCII.writeMultipleRegisters(1,180,new int[]{11,12,13}));
			ProtocolModbusASCII.respuestaWriteMultipleRegisters(socket.getInputStream(),180,3);
			socket.getOutputStream().write(ProtocoloModbusTCP.readMultipleRegisters(1,180,3));
			assertArrayEquals(new int[]{11,12,13},ProtocoloModbusTCP.respuestaReadMultipleRegisters(socket.getInputStream(),3));
		}
	}

	@Test
	void readerAndWriterOpenTheirSocketAgainAfterTheDeviceRestarts() throws Exception
	{
		// The reader's first load after the restart succeeds. The writer's first write fails, and
		// its next one reopens the socket.
		ReaderModbus reader=new ReaderModbus("127.0.0.1",tcp,1000,2);
		WriterModbus writer=new WriterModbus("127.0.0.1",tcp,1000,1);
		reader.loadRegisters(0,1);
		writer.setRegister(170,1);
		// The restart keeps the same port, so both clients hold a socket to a dead process.
		devices[0].close();
		devices[0]=device("tcp",tcp);
		assertEquals(1,reader.loadRegisters(0,1));
		assertThrows(Exception.class,()->writer.setRegister(170,2));
		writer.setRegister(170,2);
		reader.close();
		writer.close();
	}

	/** An MBAP answer with the function and its data, whose data arrive in two pieces. */
	static InputStream split(int funcion,int... data)
	{
		// Layout: a 7-byte MBAP header (length at byte 5, unit at 6), then function, byte count
		// and data. The length counts unit, function, count and data. For split(3,1,2,3,4) the
		// frame is 13 bytes with length 7.
		byte[] frame=new byte[9+data.length];
		frame[5]=(byte)(3+data.length);
		frame[6]=1;
		frame[7]=(byte)funcion;
		frame[8]=(byte)data.length;
		for(int i=0;i<data.length;i++)
			frame[9+i]=(byte)data[i];
		// The first piece ends after the first data byte. A parser that expects the whole answer
		// from one read gets only part of it.
		return new SequenceInputStream(new ByteArrayInputStream(Arrays.copyOf(frame,10)),new ByteArrayInputStream(Arrays.copyOfRange(frame,10,frame.length)));
	}

	@Test
	void mbapAnswersArrivingInPieces() throws Exception
	{
		// Data bytes 1,2,3,4 form two big-endian registers.
		assertArrayEquals(new int[]{0x0102,0x0304},ProtocolModbusASCII.respuestaReadMultipleRegisters(split(3,1,2,3,4),2));
		assertArrayEquals(new int[]{0x0102,0x0304},ProtocolModbusASCII.respuestaReadInputRegisters(split(4,1,2,3,4),2));
		assertArrayEquals(new int[]{5,6},ProtocolModbusASCII.respuestaReadCoil(split(1,5,6)));
		assertArrayEquals(new int[]{5,6},ProtocolModbusASCII.respuestaReadInputDiscretes(split(2,5,6)));
	}

	@Test
	void rtuDeviceThatClosesOrKeepsSilent() throws Exception
	{
		// Backlog 1 and a single accept: the first client is closed unanswered, and the second is
		// never accepted.
		try(ServerSocket device=new ServerSocket(0,1,InetAddress.getByName("127.0.0.1")))
		{
			new Thread(()->
			{
				try
				{
					device.accept().close();
				}
				catch(Exception e)
				{
				}
			}).start();
			// A connection closed without an answer yields an empty array, not an exception.
			assertArrayEquals(new int[0],ProtocoloModbusRTU11a.readHoldingRegisters("127.0.0.1",device.getLocalPort(),1,20,2));
			// the next connection is never accepted: no echo comes back
			assertThrows(Exception.class,()->ProtocoloModbusRTU11a.writeCoilRegisters("127.0.0.1",device.getLocalPort(),1,105,0xFF00));
		}
	}

	@Test
	void rtuOverTcp() throws Exception
	{
		assertArrayEquals(new int[]{20,21},ProtocoloModbusRTU11a.readHoldingRegisters("127.0.0.1",rtu,1,20,2));
		// An address the device lacks also yields an empty array over RTU.
		assertArrayEquals(new int[0],ProtocoloModbusRTU11a.readHoldingRegisters("127.0.0.1",rtu,1,300,2));
		assertArrayEquals(new int[]{1020},ProtocoloModbusRTU11a.readInputRegisters("127.0.0.1",rtu,1,20,1));
		ProtocoloModbusRTU11a.writeHoldingRegisters("127.0.0.1",rtu,1,22,555);
		assertArrayEquals(new int[]{555},ProtocoloModbusRTU11a.readHoldingRegisters("127.0.0.1",rtu,1,22,1));
		ProtocoloModbusRTU11a.writeCoilRegisters("127.0.0.1",rtu,1,105,0xFF00);
		assertEquals("ARTART-MB1.0",ProtocoloModbusRTU11a.readDeviceInformation("127.0.0.1",rtu,1,1,0));
	}

	@Test
	void asciiOverTcp() throws Exception
	{
		assertArrayEquals(new int[]{30,31,32},ProtocoloModbusASCII.readMultipleRegisters("127.0.0.1",ascii,1,30,3));
		// No listener on the port: an empty array again, not an exception.
		assertArrayEquals(new int[0],ProtocoloModbusASCII.readMultipleRegisters("127.0.0.1",Peer.freePort(),1,30,3));
	}
}
