import art.library.net.modbus.ReaderModbus;

/** Reads N holding registers from a Modbus TCP device and prints them: ReadRegisters HOST PORT START N */
public class ReadRegisters
{
	public static void main(String[] args) throws Exception
	{
		ReaderModbus reader=new ReaderModbus(args[0],Integer.parseInt(args[1]),1000,3);
		try
		{
			reader.loadRegisters(Integer.parseInt(args[2]),Integer.parseInt(args[3]));
			int[] registers=reader.read();
			for(int i=0;i<registers.length;i++)
				System.out.println((Integer.parseInt(args[2])+i)+": "+registers[i]);
		}
		finally
		{
			reader.close();
		}
	}
}
