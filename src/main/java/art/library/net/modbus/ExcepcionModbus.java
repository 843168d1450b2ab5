/*
 * Checked exception that carries a single integer error code and derives a fixed English
 * description from it in getMessage. Codes 0x01 to 0x0B match the standard Modbus exception
 * responses a server can return. Codes from 0xF1 to 0xF7 cover faults in the reply itself and link
 * failures. isConnectionProblem lets callers pick out the one code that means sending or receiving
 * failed.
 */
package art.library.net.modbus;

/** Clase : ExcepcionModbus
 * Despripción: Administra y mantiene todos los posibles valores de error que se pueden presentar
 * en torno a una comunicación Modbus
 */

public class ExcepcionModbus extends Exception {
	
	
	public static final int ILLEGAL_FUNCTION_CODE=0x01;
	public static final int ILLEGAL_DATA_ADDRESS=0x02;
	public static final int DATA_VALUE=0x03;
	public static final int SERVER_FAILURE=0x04;
	public static final int ACKNOWLEDGE=0x05;
	public static final int SERVER_BUSY=0x06;
	public static final int GATEWAY_PROBLEM1=0x0A;
	public static final int GATEWAY_PROBLEM2=0x0B;
	/**
	 * Values from 0xF1 upward are not standard Modbus exception codes; they flag a reply that
	 * fails local checks.
	 */
	public static final int INCORRECT_FUNCTION_RESPONSE=0xF1;
	public static final int LENGHT_TOO_LONG=0xF2;
	public static final int INCORRECT_NUMBER_REGISTERS=0xF3;
	public static final int INCORRECT_REGISTER_WRITE=0xF4;
	public static final int INCORRECT_RESPONSE=0xF5;
	public static final int UNKNOWN=0xF6;
	public static final int CONNECTION_PROBLEM=0xF7;
	
	/**
	 * Any int is accepted as given; a code that matches no constant falls to the default message.
	 */
	private int codigo;
	
	public ExcepcionModbus(int codigo) {
		this.codigo=codigo;
	}

	public int getErrorCode() {
		return codigo;
	}
	
	/** Indica si fue un problema del comunicación lo que genero el error
	 * 
	 * @return true si es un problema de comunicaión, false de otro modo
	 */
	public boolean isConnectionProblem() {
		// Only CONNECTION_PROBLEM (0xF7) returns true; every other code, including gateway
		// failures, returns false.
		return (codigo==CONNECTION_PROBLEM);
	}
	
	@Override
	public String getMessage() {
		
		// The text depends only on the code, because the constructor passes no message to
		// Exception.
		switch(codigo) {
			case ILLEGAL_FUNCTION_CODE: return "The function code is unknown by the server";
			case ILLEGAL_DATA_ADDRESS: return "Illegal data address. Dependant on the request";
			case DATA_VALUE: return "Illegal data value. Dependant on the request";
			case SERVER_FAILURE: return "The server failed during the execution";
			case ACKNOWLEDGE: return "The server accepted the service invocation but the service requires "
					+ "a relatively long time to execute. The server therefore returns only an acknowledgement "
					+ "of the service invocation receipt";
			case SERVER_BUSY: return "The server was unable to accept the MB Request PDU. The client application "
					+ "has the responsibility of deciding if and when to re-send the request";
			case GATEWAY_PROBLEM1: return "Gateway paths not available";
			case GATEWAY_PROBLEM2: return "The targeted device failed to respond. The dateway generates this exception";
			case INCORRECT_FUNCTION_RESPONSE: return "The response function code is incorrect";
			case LENGHT_TOO_LONG: return "The response length is too long";
			case INCORRECT_NUMBER_REGISTERS: return "Number of returned registers incorrect";
			case INCORRECT_REGISTER_WRITE: return "The value writed is incorrect";
			case INCORRECT_RESPONSE: return "The response is not correct";
			case UNKNOWN: return "Unknow error";
			case CONNECTION_PROBLEM: return "Connection problem sending or receiving";
			// Reached for any undeclared code, for example 0x07 or 0xF8.
			default: return "Exception not definde yet";
		}
		
	}

}
