/*
 * Builds Modbus TCP request frames as byte arrays and parses the matching replies from an
 * InputStream. Each request method writes the header (transaction, protocol 0, length, unit) and
 * then a function code with its fields high byte first. The caller sends the array and then calls
 * the respuesta method for the same function on the socket's stream, in that order, before sending
 * the next request. Replies are read byte by byte. An exception reply (function code plus 0x80)
 * becomes an ExcepcionModbus carrying the device's own code, and register or bit data is unpacked
 * by getWords or getBytes. The methods keep no state of their own and all of them are static.
 */
package art.library.net.modbus;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An exception reply carries one of these codes plus 0x80, e.g. 0x83 for READ_MULTIPLE_REGISTERS,
 * and the respuesta methods test for both forms.
 */
public class ProtocoloModbusTCP extends ProtocoloModbus
{
	// CODIGO DE FUNCIONES ESTANDAR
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

	// Protocolo de peticiones
	public static byte[] readMultipleRegisters(int direccionEsclavo,int direccionInicio,int numeroRegistros)
	{
		// The array is always 12 bytes: six header bytes, then the unit, function code and two
		// 16-bit fields. The length 6 counts the bytes that follow it: unit, function code and
		// those four bytes.
		int transaccion=0;
		int longitud=6;
		int protocolo=0;

		byte[] datos=new byte[12];

		// Every 16-bit field is written high byte first; e.g. direccionInicio 300 gives 0x01,
		// 0x2C.
		datos[0]=(byte)((transaccion>>8)&0xFF);
		datos[1]=(byte)((transaccion)&0xFF);
		datos[2]=(byte)((protocolo>>8)&0xFF);
		datos[3]=(byte)((protocolo)&0xFF);
		datos[4]=(byte)((longitud>>8)&0xFF);
		datos[5]=(byte)((longitud)&0xFF);
		// The cast keeps only the low 8 bits, so a unit address above 255 wraps, e.g. 257 becomes
		// 1.
		datos[6]=(byte)(direccionEsclavo);
		datos[7]=READ_MULTIPLE_REGISTERS;
		datos[8]=(byte)((direccionInicio>>8)&0xFF);
		datos[9]=(byte)((direccionInicio)&0xFF);
		datos[10]=(byte)((numeroRegistros>>8)&0xFF);
		datos[11]=(byte)((numeroRegistros)&0xFF);
		return datos;
	}

	// Protocolo de peticiones
	public static byte[] readInputRegisters(int direccionEsclavo,int direccionInicio,int numeroRegistros)
	{
		// Same layout as readMultipleRegisters with function 0x04 and a different transaction
		// field value.
		int transaccion=7;
		int longitud=6;
		int protocolo=0;

		byte[] datos=new byte[12];

		datos[0]=(byte)((transaccion>>8)&0xFF);
		datos[1]=(byte)((transaccion)&0xFF);
		datos[2]=(byte)((protocolo>>8)&0xFF);
		datos[3]=(byte)((protocolo)&0xFF);
		datos[4]=(byte)((longitud>>8)&0xFF);
		datos[5]=(byte)((longitud)&0xFF);
		datos[6]=(byte)(direccionEsclavo);
		datos[7]=READ_INPUT_REGISTERS;
		datos[8]=(byte)((direccionInicio>>8)&0xFF);
		datos[9]=(byte)((direccionInicio)&0xFF);
		datos[10]=(byte)((numeroRegistros>>8)&0xFF);
		datos[11]=(byte)((numeroRegistros)&0xFF);
		return datos;
	}


	// Protocolo de peticiones
	public static byte[] writeSingleRegister(int direccionEsclavo,int direccionInicio,int valor)
	{
		// Function 0x06 has the same 12-byte shape as a read, but the last two bytes carry the
		// value instead of a count. A value above 0xFFFF keeps only its low 16 bits.
		int transaccion=0;
		int longitud=6;
		int protocolo=0;
		byte[] datos=new byte[12];
		datos[0]=(byte)((transaccion>>8)&0xFF);
		datos[1]=(byte)((transaccion)&0xFF);
		datos[2]=(byte)((protocolo>>8)&0xFF);
		datos[3]=(byte)((protocolo)&0xFF);
		datos[4]=(byte)((longitud>>8)&0xFF);
		datos[5]=(byte)((longitud)&0xFF);
		datos[6]=(byte)(direccionEsclavo);
		datos[7]=WRITE_SINGLE_REGISTER;
		datos[8]=(byte)((direccionInicio>>8)&0xFF);
		datos[9]=(byte)((direccionInicio)&0xFF);
		datos[10]=(byte)((valor>>8)&0xFF);
		datos[11]=(byte)((valor)&0xFF);
		return datos;
	}

	// Protocolo de peticiones
	public static byte[] writeMultipleRegisters(int direccionEsclavo,int direccionInicio,int[] valores)
	{
		int transaccion=0;
		// The length counts unit, function code, start address (2), word count (2), byte count (1)
		// and 2 bytes per value, hence 7 + 2n. For example, 3 values give length 13.
		int longitud=7+valores.length*2;

		int protocolo=0;
		int numeroWords=valores.length;
		int numeroBytes=numeroWords*2;

		// 13 is the 6 bytes before the unit plus the 7 fixed bytes counted in longitud; for 3
		// values the array has 19 bytes.
		byte[] datos=new byte[13+numeroBytes];

		datos[0]=(byte)((transaccion>>8)&0xFF);
		datos[1]=(byte)((transaccion)&0xFF);
		datos[2]=(byte)((protocolo>>8)&0xFF);
		datos[3]=(byte)((protocolo)&0xFF);
		datos[4]=(byte)((longitud>>8)&0xFF);
		datos[5]=(byte)((longitud)&0xFF);
		datos[6]=(byte)(direccionEsclavo);
		datos[7]=WRITE_MULTIPLE_REGISTERS;
		datos[8]=(byte)((direccionInicio>>8)&0xFF);
		datos[9]=(byte)((direccionInicio)&0xFF);
		datos[10]=(byte)((numeroWords>>8)&0xFF);
		datos[11]=(byte)((numeroWords)&0xFF);
		// The byte count field is a single byte, so it holds numeroBytes only up to 255.
		datos[12]=(byte)(numeroBytes&0xFF);

		int apuntador=13;

		// Each value goes out high byte first from index 13 on; e.g. 0x1234 gives 0x12, 0x34.
		for(int i=0;i<valores.length;i++)
		{
			datos[apuntador++]=(byte)((valores[i]>>8)&0xFF);
			datos[apuntador++]=(byte)((valores[i])&0xFF);
		}
		return datos;
	}

	// Protocolo de peticiones
	public static byte[] readCoil(int direccionEsclavo,int direccionInicio)
	{
		// The count is fixed at 1, so the reply's single data byte carries the requested coil in
		// its lowest bit.
		int transaccion=7;
		int longitud=6;
		int protocolo=0;
		int numeroCoils=1;

		byte[] datos=new byte[12];

		datos[0]=(byte)((transaccion>>8)&0xFF);
		datos[1]=(byte)((transaccion)&0xFF);
		datos[2]=(byte)((protocolo>>8)&0xFF);
		datos[3]=(byte)((protocolo)&0xFF);
		datos[4]=(byte)((longitud>>8)&0xFF);
		datos[5]=(byte)((longitud)&0xFF);
		datos[6]=(byte)(direccionEsclavo);
		datos[7]=READ_COILS;
		datos[8]=(byte)((direccionInicio>>8)&0xFF);
		datos[9]=(byte)((direccionInicio)&0xFF);
		datos[10]=(byte)((numeroCoils>>8)&0xFF);
		datos[11]=(byte)((numeroCoils)&0xFF);
		return datos;
	}


	// Protocolo de peticiones
	public static byte[] readInputDiscrete(int direccionEsclavo,int direccionInicio)
	{
		// Same frame as readCoil but with function 0x02, asking for one discrete input.
		int transaccion=7;
		int longitud=6;
		int protocolo=0;
		int numeroCoils=1;

		byte[] datos=new byte[12];

		datos[0]=(byte)((transaccion>>8)&0xFF);
		datos[1]=(byte)((transaccion)&0xFF);
		datos[2]=(byte)((protocolo>>8)&0xFF);
		datos[3]=(byte)((protocolo)&0xFF);
		datos[4]=(byte)((longitud>>8)&0xFF);
		datos[5]=(byte)((longitud)&0xFF);
		datos[6]=(byte)(direccionEsclavo);
		datos[7]=READ_INPUT_DISCRETES;
		datos[8]=(byte)((direccionInicio>>8)&0xFF);
		datos[9]=(byte)((direccionInicio)&0xFF);
		datos[10]=(byte)((numeroCoils>>8)&0xFF);
		datos[11]=(byte)((numeroCoils)&0xFF);
		return datos;
	}

	// Protocolo de peticiones
	public static byte[] writeCoil(int direccionEsclavo,int direccionInicio,int value)
	{
		int transaccion=7;
		int longitud=6;
		int protocolo=0;
		int numeroCoils=1;

		byte[] datos=new byte[12];

		datos[0]=(byte)((transaccion>>8)&0xFF);
		datos[1]=(byte)((transaccion)&0xFF);
		datos[2]=(byte)((protocolo>>8)&0xFF);
		datos[3]=(byte)((protocolo)&0xFF);
		datos[4]=(byte)((longitud>>8)&0xFF);
		datos[5]=(byte)((longitud)&0xFF);
		datos[6]=(byte)(direccionEsclavo);
		datos[7]=WRITE_COILS;
		datos[8]=(byte)((direccionInicio>>8)&0xFF);
		datos[9]=(byte)((direccionInicio)&0xFF);
		// Modbus encodes a coil ON as 0xFF00 and OFF as 0x0000, so any nonzero value switches the
		// coil on; e.g. value 1 sends 0xFF, 0x00.
		if(value!=0)
		{
			datos[10]=(byte)0xFF;
			datos[11]=(byte)0x00;
		}
		else
		{
			datos[10]=(byte)0x00;
			datos[11]=(byte)0x00;
		}
		return datos;
	}


	/**
	 * Reads one reply to readMultipleRegisters and returns its registers as unsigned 16-bit ints.
	 * The header, unit and function code are consumed first, then a byte count L and L data bytes.
	 * numeroRegistros must be the count that was requested. For example, a reply with 2 registers
	 * to a request for 3 has L = 4 where 6 is expected, so it fails with
	 * INCORRECT_NUMBER_REGISTERS after its bytes are consumed.
	 */
	public static int[] respuestaReadMultipleRegisters(InputStream is,int numeroRegistros)throws ExcepcionModbus
	{
		// IOException maps to CONNECTION_PROBLEM, ExcepcionModbus passes through unchanged, and
		// any other failure becomes UNKNOWN. ExcepcionModbus gets its own catch so the specific
		// codes thrown inside are not replaced by UNKNOWN.
		try
		{
			int transaccion=(is.read()<<8&0xFF)+(is.read()&0xFF);
			int protocolo=(is.read()<<8&0xFF)+(is.read()&0xFF);
			int longitud=(is.read()<<8&0xFF)+(is.read()&0xFF);
			int direccionEsclavo=(is.read()&0xFF);

			int funcion=(is.read()&0xFF);

			// On an exception reply the next byte is the device's exception code, which is passed
			// as it is to ExcepcionModbus.
			if(funcion==(0x80+READ_MULTIPLE_REGISTERS))
				throw new ExcepcionModbus(is.read());
			if(funcion!=READ_MULTIPLE_REGISTERS)
				throw new ExcepcionModbus(ExcepcionModbus.INCORRECT_FUNCTION_RESPONSE);

			int L=(is.read()&0xFF);
			byte[] datos=new byte[L];
			// readFully blocks until all L bytes arrive. If the stream ends early it throws
			// EOFException, an IOException, which is reported as CONNECTION_PROBLEM; a socket read
			// timeout also surfaces as an IOException.
			new DataInputStream(is).readFully(datos);

			if(numeroRegistros*2!=L)
				throw new ExcepcionModbus(ExcepcionModbus.INCORRECT_NUMBER_REGISTERS);

			// available() only counts bytes already received. Bytes still waiting here mean the
			// reply was longer than its count said; data that arrives later is not seen.
			if(is.available()>0)
				throw new ExcepcionModbus(ExcepcionModbus.LENGHT_TOO_LONG);

			return getWords(datos);
		}
		catch(IOException e)
		{
			throw new ExcepcionModbus(ExcepcionModbus.CONNECTION_PROBLEM);
		}
		catch(ExcepcionModbus e)
		{
			throw e;
		}
		catch(Exception e)
		{
			throw new ExcepcionModbus(ExcepcionModbus.UNKNOWN);
		}
	}

	/**
	 * Same parsing as respuestaReadMultipleRegisters but for function 0x04. IOExceptions and
	 * ExcepcionModbus are also printed to the console before being passed on.
	 */
	public static int[] respuestaReadInputRegisters(InputStream is,int numeroRegistros)throws ExcepcionModbus
	{
		try
		{
			int transaccion=(is.read()<<8&0xFF)+(is.read()&0xFF);
			int protocolo=(is.read()<<8&0xFF)+(is.read()&0xFF);
			int longitud=(is.read()<<8&0xFF)+(is.read()&0xFF);
			int direccionEsclavo=(is.read()&0xFF);

			int funcion=(is.read()&0xFF);

			if(funcion==(0x80+READ_INPUT_REGISTERS))
				throw new ExcepcionModbus(is.read());
			if(funcion!=READ_INPUT_REGISTERS)
				throw new ExcepcionModbus(ExcepcionModbus.INCORRECT_FUNCTION_RESPONSE);

			int L=(is.read()&0xFF);
			byte[] datos=new byte[L];
			new DataInputStream(is).readFully(datos);

			if(numeroRegistros*2!=L)
				throw new ExcepcionModbus(ExcepcionModbus.INCORRECT_NUMBER_REGISTERS);

			if(is.available()>0)
				throw new ExcepcionModbus(ExcepcionModbus.LENGHT_TOO_LONG);

			return getWords(datos);
		}
		catch(IOException e)
		{
			e.printStackTrace();
			throw new ExcepcionModbus(ExcepcionModbus.CONNECTION_PROBLEM);
		}
		catch(ExcepcionModbus e)
		{
			e.printStackTrace();
			throw e;
		}
		catch(Exception e)
		{
			throw new ExcepcionModbus(ExcepcionModbus.UNKNOWN);
		}
	}

	/**
	 * Parses a function 0x01 reply without comparing its byte count with a request. Each returned
	 * int is one data byte made unsigned (0..255), with coils packed eight to a byte, lowest bit
	 * first. For the one-coil request from readCoil, result[0] & 1 is the coil state.
	 */
	public static int[] respuestaReadCoil(InputStream is)throws ExcepcionModbus
	{
		try
		{
			int transaccion=(is.read()<<8&0xFF)+(is.read()&0xFF);
			int protocolo=(is.read()<<8&0xFF)+(is.read()&0xFF);
			int longitud=(is.read()<<8&0xFF)+(is.read()&0xFF);
			int direccionEsclavo=(is.read()&0xFF);

			int funcion=(is.read()&0xFF);

			if(funcion==(0x80+READ_COILS))
				throw new ExcepcionModbus(is.read());
			if(funcion!=READ_COILS)
				throw new ExcepcionModbus(ExcepcionModbus.INCORRECT_FUNCTION_RESPONSE);

			int L=(is.read()&0xFF);
			byte[] datos=new byte[L];
			new DataInputStream(is).readFully(datos);

			if(is.available()>0)
				throw new ExcepcionModbus(ExcepcionModbus.LENGHT_TOO_LONG);

			return getBytes(datos);
		}
		catch(IOException e)
		{
			e.printStackTrace();
			throw new ExcepcionModbus(ExcepcionModbus.CONNECTION_PROBLEM);
		}
		catch(ExcepcionModbus e)
		{
			e.printStackTrace();
			throw e;
		}
		catch(Exception e)
		{
			throw new ExcepcionModbus(ExcepcionModbus.UNKNOWN);
		}
	}

	/**
	 * Same as respuestaReadCoil for function 0x02, except that other failures are printed too
	 * before they become UNKNOWN.
	 */
	public static int[] respuestaReadInputDiscretes(InputStream is)throws ExcepcionModbus
	{
		try
		{
			int transaccion=(is.read()<<8&0xFF)+(is.read()&0xFF);
			int protocolo=(is.read()<<8&0xFF)+(is.read()&0xFF);
			int longitud=(is.read()<<8&0xFF)+(is.read()&0xFF);
			int direccionEsclavo=(is.read()&0xFF);

			int funcion=(is.read()&0xFF);

			if(funcion==(0x80+READ_INPUT_DISCRETES))
				throw new ExcepcionModbus(is.read());
			if(funcion!=READ_INPUT_DISCRETES)
				throw new ExcepcionModbus(ExcepcionModbus.INCORRECT_FUNCTION_RESPONSE);

			int L=(is.read()&0xFF);
			byte[] datos=new byte[L];
			new DataInputStream(is).readFully(datos);

			if(is.available()>0)
				throw new ExcepcionModbus(ExcepcionModbus.LENGHT_TOO_LONG);

			return getBytes(datos);
		}
		catch(IOException e)
		{
			e.printStackTrace();
			throw new ExcepcionModbus(ExcepcionModbus.CONNECTION_PROBLEM);
		}
		catch(ExcepcionModbus e)
		{
			e.printStackTrace();
			throw e;
		}
		catch(Exception e)
		{
			e.printStackTrace();

			throw new ExcepcionModbus(ExcepcionModbus.UNKNOWN);
		}
	}

	/**
	 * A function 0x06 reply echoes the address and the written value. A different address gives
	 * INCORRECT_RESPONSE and a different value gives INCORRECT_REGISTER_WRITE. Although the method
	 * declares Exception, every failure leaves as an ExcepcionModbus.
	 */
	public static void respuestaWriteSingleRegister(InputStream is,int direccionInicio,int valor)throws Exception
	{
		try
		{
			int transaccion=(is.read()<<8&0xFF)+(is.read()&0xFF);
			int protocolo=(is.read()<<8&0xFF)+(is.read()&0xFF);
			int longitud=(is.read()<<8&0xFF)+(is.read()&0xFF);
			int direccionEsclavo=(is.read()&0xFF);

			int funcion=(is.read()&0xFF);

			if(funcion==(0x80+WRITE_SINGLE_REGISTER))
				throw new ExcepcionModbus(is.read());
			if(funcion!=WRITE_SINGLE_REGISTER)
				throw new ExcepcionModbus(ExcepcionModbus.INCORRECT_FUNCTION_RESPONSE);

			// Each byte is masked to 0..255 before the first one is shifted up 8 bits, which
			// rebuilds the 16-bit value; e.g. 0x01, 0x2C gives 300.
			int direccion=((is.read()&0xFF)<<8)+(is.read()&0xFF);

			int valorEscrito=((is.read()&0xFF)<<8)+(is.read()&0xFF);

			if(direccion!=direccionInicio)
				throw new ExcepcionModbus(ExcepcionModbus.INCORRECT_RESPONSE);
			// The echo is always in 0..65535, so valor must be in that range to match; e.g. -1
			// goes out as 0xFFFF, echoes 65535 and fails.
			if(valorEscrito!=valor)
				throw new ExcepcionModbus(ExcepcionModbus.INCORRECT_REGISTER_WRITE);
			if(is.available()>0)
				throw new ExcepcionModbus(ExcepcionModbus.LENGHT_TOO_LONG);
			return;
		}
		catch(IOException e)
		{
			throw new ExcepcionModbus(ExcepcionModbus.CONNECTION_PROBLEM);
		}
		catch(ExcepcionModbus e)
		{
			throw e;
		}
		catch(Exception e)
		{
			throw new ExcepcionModbus(ExcepcionModbus.UNKNOWN);
		}
	}

	/**
	 * Checks a function 0x05 reply, which echoes the coil address and the 0xFF00 or 0x0000 that
	 * was sent.
	 */
	public static void respuestaWriteCoil(InputStream is,int direccionInicio,int valor)throws Exception
	{
		try
		{
			int transaccion=(is.read()<<8&0xFF)+(is.read()&0xFF);
			int protocolo=(is.read()<<8&0xFF)+(is.read()&0xFF);
			int longitud=(is.read()<<8&0xFF)+(is.read()&0xFF);
			int direccionEsclavo=(is.read()&0xFF);

			int funcion=(is.read()&0xFF);

			if(funcion==(0x80+WRITE_COILS))
				throw new ExcepcionModbus(is.read());
			if(funcion!=WRITE_COILS)
				throw new ExcepcionModbus(ExcepcionModbus.INCORRECT_FUNCTION_RESPONSE);

			int direccion=((is.read()&0xFF)<<8)+(is.read()&0xFF);
			int valorEscrito=((is.read()&0xFF)<<8)+(is.read()&0xFF);

			if(direccion!=direccionInicio)
				throw new ExcepcionModbus(ExcepcionModbus.INCORRECT_RESPONSE);
			// Any nonzero valor is sent as 0xFF00, so the echo can equal valor only when valor is
			// 0, and the check applies only then. For example, valor 1 echoes 65280 and passes,
			// while valor 0 echoing 65280 fails.
			if(valorEscrito!=valor&&valor == 0)
			{
				System.out.println("WRITE COIL "+valor+" - "+valorEscrito);
				throw new ExcepcionModbus(ExcepcionModbus.INCORRECT_REGISTER_WRITE);
			}
			if(is.available()>0)
				throw new ExcepcionModbus(ExcepcionModbus.LENGHT_TOO_LONG);
			return;
		}
		catch(IOException e)
		{
			throw new ExcepcionModbus(ExcepcionModbus.CONNECTION_PROBLEM);
		}
		catch(ExcepcionModbus e)
		{
			throw e;
		}
		catch(Exception e)
		{
			throw new ExcepcionModbus(ExcepcionModbus.UNKNOWN);
		}
	}

	/**
	 * A function 0x10 reply gives back the start address and the number of registers written.
	 * numeroRegistros must be the count that was sent, i.e. the length of the values array.
	 */
	public static void respuestaWriteMultipleRegisters(InputStream is,int direccionInicio,int numeroRegistros)throws Exception
	{
		try
		{
			int transaccion=(is.read()<<8&0xFF)+(is.read()&0xFF);
			int protocolo=(is.read()<<8&0xFF)+(is.read()&0xFF);
			int longitud=(is.read()<<8&0xFF)+(is.read()&0xFF);
			int direccionEsclavo=(is.read()&0xFF);

			int funcion=(is.read()&0xFF);

			if(funcion==(0x80+WRITE_MULTIPLE_REGISTERS))
				throw new ExcepcionModbus(is.read());
			if(funcion!=WRITE_MULTIPLE_REGISTERS)
				throw new ExcepcionModbus(ExcepcionModbus.INCORRECT_FUNCTION_RESPONSE);

			int direccion=((is.read()&0xFF)<<8)+(is.read()&0xFF);
			int numeroWords=((is.read()&0xFF)<<8)+(is.read()&0xFF);

			if(direccion!=direccionInicio)
				throw new ExcepcionModbus(ExcepcionModbus.INCORRECT_RESPONSE);
			if(numeroWords!=numeroRegistros)
				throw new ExcepcionModbus(ExcepcionModbus.INCORRECT_NUMBER_REGISTERS);
			if(is.available()>0)
				throw new ExcepcionModbus(ExcepcionModbus.LENGHT_TOO_LONG);
			return;
		}
		catch(IOException e)
		{
			throw new ExcepcionModbus(ExcepcionModbus.CONNECTION_PROBLEM);
		}
		catch(ExcepcionModbus e)
		{
			throw e;
		}
		catch(Exception e)
		{
			throw new ExcepcionModbus(ExcepcionModbus.UNKNOWN);
		}
	}

	/**
	 * Like respuestaWriteMultipleRegisters, but after the count it reads one 16-bit word per
	 * register and compares each with valores[i]. valores therefore needs at least numeroRegistros
	 * entries; with fewer, the index fails and the error becomes UNKNOWN.
	 */
	public static void respuestaWriteMultipleRegistersNew(InputStream is,int direccionInicio,int numeroRegistros,int[] valores)throws Exception
	{
		try
		{
			int transaccion=(is.read()<<8&0xFF)+(is.read()&0xFF);
			int protocolo=(is.read()<<8&0xFF)+(is.read()&0xFF);
			int longitud=(is.read()<<8&0xFF)+(is.read()&0xFF);
			int direccionEsclavo=(is.read()&0xFF);

			int funcion=(is.read()&0xFF);

			if(funcion==(0x80+WRITE_MULTIPLE_REGISTERS))
				throw new ExcepcionModbus(is.read());
			if(funcion!=WRITE_MULTIPLE_REGISTERS)
				throw new ExcepcionModbus(ExcepcionModbus.INCORRECT_FUNCTION_RESPONSE);

			int direccion=((is.read()&0xFF)<<8)+(is.read()&0xFF);
			int numeroWords=((is.read()&0xFF)<<8)+(is.read()&0xFF);

			if(direccion!=direccionInicio)
				throw new ExcepcionModbus(ExcepcionModbus.INCORRECT_RESPONSE);

			if(numeroWords!=numeroRegistros)
				throw new ExcepcionModbus(ExcepcionModbus.INCORRECT_NUMBER_REGISTERS);

			for(int i=0;i<numeroWords;i++)
			{
				int valorEscrito=((is.read()&0xFF)<<8)+(is.read()&0xFF);
				if(valorEscrito!=valores[i])
					throw new ExcepcionModbus(ExcepcionModbus.INCORRECT_REGISTER_WRITE);
			}

			if(is.available()>0)
				throw new ExcepcionModbus(ExcepcionModbus.LENGHT_TOO_LONG);

			return;
		}
		catch(IOException e)
		{
			throw new ExcepcionModbus(ExcepcionModbus.CONNECTION_PROBLEM);
		}
		catch(ExcepcionModbus e)
		{
			throw e;
		}
		catch(Exception e)
		{
			throw new ExcepcionModbus(ExcepcionModbus.UNKNOWN);
		}
	}

	/**
	 * Joins byte pairs high byte first into unsigned 16-bit ints; e.g. {0x01, 0x2C, 0xFF, 0xFF}
	 * gives {300, 65535}. Callers pass an even length, already checked as twice the register
	 * count; with an odd length the last pair would index past the end.
	 */
	private static int[] getWords(byte[] bytes)
	{
		int[] resultado=new int[(bytes.length)/2];

		int apuntador=0;

		for(int i=0;i<bytes.length;i+=2)
		{
			resultado[apuntador]=((bytes[i]&0xFF)<<8)+(bytes[i+1]&0xFF);
			apuntador++;
		}
		return resultado;
	}

	/**
	 * Widens each signed Java byte to 0..255 by adding 256 to negative values; e.g. (byte)0xF0 is
	 * -16 and becomes 240.
	 */
	private static int[] getBytes(byte[] bytes)
	{
		int[] resultado=new int[(bytes.length)];

		int apuntador=0;

		for(int i=0;i<bytes.length;i++)
		{
			resultado[apuntador]=bytes[i];
			if(resultado[apuntador]<0)
				resultado[apuntador]+=256;
			apuntador++;
		}

		return resultado;
	}
}
