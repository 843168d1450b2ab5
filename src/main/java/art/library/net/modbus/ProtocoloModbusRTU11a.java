/*
 * Sends Modbus RTU frames straight over a TCP socket and decodes the replies, for four register
 * functions and for device-information reads. Each request is built as slave, function code and
 * payload, then two bytes from the inherited CRC helper. The reply is then parsed byte by byte
 * from the socket's input stream in the same field order. The address-and-port methods open a
 * socket through getSocket, delegate to the socket overload of the same name and call closeSocket
 * in finally, so a caller holding its own socket can reuse it across calls instead. Reads report
 * failure through null or an empty result, writes through exceptions.
 */
package art.library.net.modbus;

import java.io.InputStream;
import java.net.Socket;

/**
 * Holds no state: every method is static, so calls on different sockets share nothing.
 */
public class ProtocoloModbusRTU11a extends ProtocoloModbus {

  
  /**
   * An exception reply carries the request's function code with bit 0x80 set, which is why the
   * checks below compare against 0x83, 0x84 and 0xAB.
   */
  public static final byte READ_HOLDING_REGISTERS = 0x03;
  public static final byte READ_INPUT_REGISTERS   = 0x04;
  public static final byte WRITE_COIL_REGISTERS   = 0x05;
  public static final byte WRITE_HOLDING_REGISTERS = 0x06;
  public static final byte READ_DEVICE_INFORMATION= 0x2B;

  public ProtocoloModbusRTU11a() 
  {
  }

  /**
   * Returns the concatenated object text, "" when the device reports no objects, or null when
   * connecting throws; failures after connecting also come back as null from the socket overload.
   */
  public static String readDeviceInformation(String address, int port,
                                         int slave, int codeIdentifier, int objectIdentifier)
  {
    Socket socket = null;
    String result;

    try
    {
      socket = getSocket(address,port);
      result = readDeviceInformation(socket,slave,codeIdentifier,objectIdentifier);
    }
    catch (Exception e)
    {
      result = null;
    }
    finally
    {
      closeSocket(socket);
    }
    return result;
  }
  /**
   * If connecting throws, null is returned, but a failed exchange gives an empty array because the
   * socket overload catches its own errors, so callers must check for both.
   */
  public static int[] readHoldingRegisters(String address, int port,
                                         int slave, int register, int quantity)
  {
    Socket socket = null;
    int[] result;

    try
    {
      socket = getSocket(address,port);
      result = readHoldingRegisters(socket,slave,register,quantity);
    }
    catch (Exception e)
    {
      result = null;
    }
    finally
    {
      closeSocket(socket);
    }
    return result;
  }
  
  /**
   * Same null-versus-empty-array split as readHoldingRegisters.
   */
  public static int[] readInputRegisters(String address, int port,
                                         int slave, int register, int quantity)
  {
    Socket socket = null;
    int[] result;

    try
    {
      socket = getSocket(address,port);
      result = readInputRegisters(socket,slave,register,quantity);
    }
    catch (Exception e)
    {
      result = null;
    }
    finally
    {
      closeSocket(socket);
    }
    return result;
  }
  /**
   * Unlike the reads, failures propagate to the caller, with closeSocket still run first by
   * finally.
   */
  public static void writeCoilRegisters(String address, int port,
                                         int slave, int register, int value)
    throws Exception
  {
    Socket socket = null;

    try
    {
      socket = getSocket(address,port);
      writeCoilRegisters(socket,slave,register,value);
    }
    catch (Exception e)
    {
      throw(e);
    }
    finally
    {
      closeSocket(socket);
    }
  }

  /**
   * Same wrapper pattern as writeCoilRegisters, for the holding-register write.
   */
  public static void writeHoldingRegisters(String address, int port,
                                         int slave, int register, int value)
    throws Exception
  {
    Socket socket = null;

    try
    {
      socket = getSocket(address,port);
      writeHoldingRegisters(socket,slave,register,value);
    }
    catch (Exception e)
    {
      throw(e);
    }
    finally
    {
      closeSocket(socket);
    }
  }
  
  public static String readDeviceInformation(Socket socket,
                                          int slave, int codeIdentifier, int objectIdentifier)
  {
    String result = "";

    try
    {
      byte[] data = new byte[7];

      data[0] = (byte)slave;
      data[1] = READ_DEVICE_INFORMATION;
      data[2] = 14;
      data[3] = (byte)codeIdentifier;
      data[4] = (byte)objectIdentifier;

      // The CRC covers only the first five bytes, and its two results fill the last two slots in
      // the order the helper returns them.
      int[] crc = CRC(data,0,5);

      data[5] = (byte)crc[0];
      data[6] = (byte)crc[1];
      
      // The request is logged as hex to standard output before sending; for example, a slave of 1
      // prints as $01.
      String s = ">> ";
      for (int i=0;i<data.length;i++)
      {
        s += "$"+String.format("%02X", data[i]);
      }

      System.out.println(s);

      socket.getOutputStream().write(data);

      InputStream is = socket.getInputStream();

      int responseSlave = is.read() & 0xFF;
      int functionCode = is.read() & 0xFF;

      // After an exception reply the rest of the frame is left unread in the stream, and the
      // thrown exception becomes a null result in the catch below.
      if (functionCode==0xAB)
      {
        throw(new Exception("Function error"));
      }

      // These header fields are read only to advance through the frame; none of them feeds the
      // result.
      int meiType = is.read() & 0xFF;
      int codeIndentifier = is.read() & 0xFF;
      int conformityLevel = is.read() & 0xFF;
      int moreFollows = is.read() & 0xFF;
      int nextObjectIdentifier = is.read() & 0xFF;
      int numberObjects = is.read() & 0xFF;

      // Each object is length-prefixed and decoded with the platform default charset, then
      // appended with no separator, so objects "AB" and "C" yield "ABC".
      for (int i=0;i<numberObjects;i++)
      {
        int objectId = is.read() & 0xFF;
        int objectLength = is.read() & 0xFF;
        byte[] objectValue = new byte[objectLength];

        for (int j=0;j<objectLength;j++)
        {
          objectValue[j] = (byte)is.read();
        }

        result += new String(objectValue);
      }

      int highCRC = is.read() & 0xFF;
      int lowCRC = is.read();

      // -1 (end of stream, which stays): the device closed the connection before its answer ended
      if (lowCRC<0)
      {
        throw(new Exception("Connection closed"));
      }
    }
    catch (Exception e)
    {
      result = null;
    }
    return result;
  }

  /**
   * Start register and quantity each go out as big-endian 16 bits, so values above 65535 lose
   * their upper bits through the mask.
   */
  public static int[] readHoldingRegisters(Socket socket,
                                          int slave, int register, int quantity)
  {
    int[] result = new int[0];

    try
    {
      byte[] data = new byte[8];

      data[0] = (byte)slave;
      data[1] = READ_HOLDING_REGISTERS;
      data[2] = (byte)((register>>8) & 0xFF);
      data[3] = (byte)((register>>0) & 0xFF);
      data[4] = (byte)((quantity>>8) & 0xFF);
      data[5] = (byte)((quantity>>0) & 0xFF);

      int[] crc = CRC(data,0,6);

      data[6] = (byte)crc[0];
      data[7] = (byte)crc[1];
      
      socket.getOutputStream().write(data);

      InputStream is = socket.getInputStream();

      int slaveRead = is.read() & 0xFF;
      int function = is.read() & 0xFF;

      if (function==0x83)
      {
        throw(new Exception("Function error"));
      }
      
      // Each register is two bytes, so the count is halved: 6 gives 3 registers. If the stream has
      // ended, read returns -1, which masks to 255 and gives 127.
      int byteCount = (is.read() & 0xFF)/2;

      result = new int[byteCount];

      for (int i=0;i<byteCount;i++)
      {
        int high = is.read() & 0xFF;
        int low = is.read() & 0xFF;

        // Big-endian reassembly: high 0x01 and low 0x2C give 256+44 = 300, and the result always
        // lies in 0..65535.
        int value = low+(high<<8);

        result[i] = value;
      }

      int highCRC = is.read() & 0xFF;
      int lowCRC = is.read();

      // -1 (end of stream, which stays): the device closed the connection before its answer ended
      if (lowCRC<0)
      {
        throw(new Exception("Connection closed"));
      }
    }
    catch (Exception e)
    {
      // Any failure, including an exception reply, yields an empty array, so a zero-length result
      // cannot be told apart from a reply with a zero byte count.
      result = new int[0];
    }
    return result;
  }

  /**
   * Same frame layout and decoding as readHoldingRegisters; only the function code and the
   * exception code checked differ.
   */
  public static int[] readInputRegisters(Socket socket,
                                          int slave, int register, int quantity)
  {
    int[] result = new int[0];

    try
    {
      byte[] data = new byte[8];

      data[0] = (byte)slave;
      data[1] = READ_INPUT_REGISTERS;
      data[2] = (byte)((register>>8) & 0xFF);
      data[3] = (byte)((register>>0) & 0xFF);
      data[4] = (byte)((quantity>>8) & 0xFF);
      data[5] = (byte)((quantity>>0) & 0xFF);


      int[] crc = CRC(data,0,6);

      data[6] = (byte)crc[0];
      data[7] = (byte)crc[1];

      socket.getOutputStream().write(data);

      InputStream is = socket.getInputStream();

      int slaveRead = is.read() & 0xFF;
      int function = is.read() & 0xFF;
      
      if (function==0x84)
      {
        throw(new Exception("Function error"));
      }
      
      int byteCount = (is.read() & 0xFF)/2;

      result = new int[byteCount];

      for (int i=0;i<byteCount;i++)
      {
        int high = is.read() & 0xFF;
        int low = is.read() & 0xFF;

        int value = low+(high<<8);

        result[i] = value;
      }

      int highCRC = is.read() & 0xFF;
      int lowCRC = is.read();

      // -1 (end of stream, which stays): the device closed the connection before its answer ended
      if (lowCRC<0)
      {
        throw(new Exception("Connection closed"));
      }
    }
    catch (Exception e)
    {
      result = new int[0];
    }
    return result;
  }

  /**
   * Sends one write and expects the device to echo the eight-byte request, comparing each echoed
   * field with what was sent.
   */
  public static void writeCoilRegisters(Socket socket,
                                          int slave, int register, int value)
    throws Exception
  {
    try
    {
      byte[] data = new byte[8];

      data[0] = (byte)slave;
      data[1] = WRITE_COIL_REGISTERS;
      data[2] = (byte)((register>>8) & 0xFF);
      data[3] = (byte)((register>>0) & 0xFF);
      // The value goes out as two bytes, so only values in 0..65535 can match the echoed value
      // compared below; a coil value like 0xFF00 goes out as 0xFF then 0x00.
      data[4] = (byte)((value>>8) & 0xFF);
      data[5] = (byte)((value>>0) & 0xFF);

      int[] crc = CRC(data,0,6);

      data[6] = (byte)crc[0];
      data[7] = (byte)crc[1];

      String s = ">> ";
      for (int i=0;i<data.length;i++)
      {
        s += "$"+String.format("%02X", data[i]);
      }

      System.out.println(s);

      InputStream is = socket.getInputStream();

      // bytes left from before are dropped ahead of the request, not the echo that may already be back
      is.skip(is.available());

      socket.getOutputStream().write(data);
      
      boolean error = true;
      int reintentos = 0;
      Exception e = null;

      // The echoed response is read and checked up to three times
      while (error & reintentos<3)
      {
        try
        {
          error = false;
          e = null;
          // Every field is checked before the pass is judged, so e ends up holding the last
          // mismatched field. A closed stream reads as 255 per byte instead of throwing.
          int slaveRead = is.read() & 0xFF;

          if (slave!=slaveRead)
          {
            e = new Exception("Slave error: "+slaveRead+" - "+slave);
            error = true;
            System.out.println(e.toString());
          }
          
          int function = is.read() & 0xFF;

          if (function!=WRITE_COIL_REGISTERS)
          {
            e = new Exception("Function error: "+function);
            error = true;
            System.out.println(e.toString());
          }

          int high = is.read() & 0xFF;
          int low = is.read() & 0xFF;

          int registerRead = low+(high<<8);

          if (register!=registerRead)
          {
            e = new Exception("Register error: "+register+" - "+registerRead);
            error = true;
            System.out.println(e.toString());
          }

          high = is.read() & 0xFF;
          low = is.read() & 0xFF;

          int valueRead = low+(high<<8);

          if (value!=valueRead)
          {
            e = new Exception("Value error: "+value+" - "+valueRead);
            error = true;
            System.out.println(e.toString());
          }

          int highCRC = is.read() & 0xFF;
          int lowCRC = is.read() & 0xFF;

          System.out.println("Error: "+error+" - "+reintentos);

          if (!error)
          {
            return;
          }
          else reintentos++;
        }
        catch (Exception ex)
        {
          // An exception from the stream counts as a failed pass, and the third one is rethrown
          // directly.
          error = true;
          reintentos++;

          if (reintentos>=3)
          {
            System.out.println("EX: "+ex.toString());
            throw(ex);
          }
        }
      }

      // Reached only after three mismatched passes, so e holds the mismatch from the last pass.
      if (e!=null)
      {
        throw(e);
      }
    }
    catch (Exception e)
    {
      throw(e);
    }
  }
  /**
   * Uses the same echo check as writeCoilRegisters but makes a single pass: the first mismatched
   * field throws at once, and no waiting bytes are skipped before sending.
   */
  public static void writeHoldingRegisters(Socket socket,
                                          int slave, int register, int value)
    throws Exception
  {
    try
    {
      byte[] data = new byte[8];

      data[0] = (byte)slave;
      data[1] = WRITE_HOLDING_REGISTERS;
      data[2] = (byte)((register>>8) & 0xFF);
      data[3] = (byte)((register>>0) & 0xFF);
      data[4] = (byte)((value>>8) & 0xFF);
      data[5] = (byte)((value>>0) & 0xFF);

      int[] crc = CRC(data,0,6);

      data[6] = (byte)crc[0];
      data[7] = (byte)crc[1];

      String s = ">> ";
      for (int i=0;i<data.length;i++)
      {
        s += "$"+String.format("%02X", data[i]);
      }

      System.out.println(s);
      
      socket.getOutputStream().write(data);

      InputStream is = socket.getInputStream();

      int slaveRead = is.read() & 0xFF;
      
      if (slave!=slaveRead)
      {
        throw(new Exception("Slave error"));
      }
      
      int function = is.read() & 0xFF;

      if (function!=WRITE_HOLDING_REGISTERS)
      {
        throw(new Exception("Function error"));
      }

      int high = is.read() & 0xFF;
      int low = is.read() & 0xFF;

      int registerRead = low+(high<<8);

      if (register!=registerRead)
      {
        throw(new Exception("Register error"));
      }

      high = is.read() & 0xFF;
      low = is.read() & 0xFF;

      int valueRead = low+(high<<8);

      if (value!=valueRead)
      {
        throw(new Exception("Value error"));
      }

      // Reading the two CRC bytes leaves the stream positioned after this reply for the next call
      // on the same socket.
      int highCRC = is.read() & 0xFF;
      int lowCRC = is.read() & 0xFF;
    }
    catch (Exception e)
    {
      throw(e);
    }
  }

}
