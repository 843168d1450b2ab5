/*
 * Reads values from one SNMP agent through an Snmp instance that is created lazily on the first
 * request and then reused. Every typed getter goes through get, which builds a community target,
 * sends a GET for one OID and returns the bindings or throws. For v3, get hands the target to
 * SNMP.userTarget. Any failure in get closes and drops the Snmp instance, so the next call opens a
 * new transport. Callers release the socket with disconnect.
 */
package art.library.net.snmp;

import java.util.Vector;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.ScopedPDU;
import org.snmp4j.Snmp;
import org.snmp4j.TransportMapping;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.SMIConstants;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public class SNMPReader {

  private Snmp snmp = null;
  private TransportMapping transport = null;
  private String address;
  private int port;
  private int version;
  private String community;
  private int timeout;
  private int retries;

  /**
   * Nothing is opened here. The transport is created on the first request.
   */
  public SNMPReader(String address, int port, int version, String community, int timeout, int retries) {
    this.address = address;
    this.port = port;
    this.version = version;
    this.community = community;
    this.timeout = timeout;
    this.retries = retries;
  }

  /**
   * If creating the transport or listening fails, disconnect clears snmp so a later request tries
   * again, and the exception propagates.
   */
  private void connect() throws Exception {
    try {
      transport = new DefaultUdpTransportMapping();
      transport.listen();
      snmp = new Snmp(transport);
    } catch (Exception e) {
      disconnect();
      throw e;
    }
  }

  /**
   * Calling this again, or before any request, has no visible effect because the exception from a
   * null snmp is caught. Closing the Snmp instance also closes its transport.
   */
  public void disconnect() {
    try {
      snmp.close();
    } catch (Exception e) {
    }
    snmp = null;
  }

  public Vector<? extends VariableBinding> getVariablesBindings(String oidvalue) throws Exception {
    return get(oidvalue);
  }

  public VariableBinding getVariableBinding(String oidvalue) throws Exception {
    Vector<? extends VariableBinding> result = get(oidvalue);
    VariableBinding variable = result.get(0);
    // The requested OID is compared without its first character, so it is expected with a leading
    // dot: ".1.3.6.1.2.1.1.3.0" matches the returned "1.3.6.1.2.1.1.3.0".
    if (variable.getOid().toDottedString().equalsIgnoreCase(oidvalue.substring(1))) {
      return variable;
    } else {
      // On a mismatch the instance is dropped, so each repeat runs on a fresh transport. With
      // retries = 0 no repeat is made and the exception below is thrown.
      disconnect();
      for (int retry = 0; retry < retries; retry++) {
        result = get(oidvalue);
        variable = result.get(0);
        if (variable.getOid().toDottedString().equalsIgnoreCase(oidvalue.substring(1))) {
          return variable;
        }
      }
    }
    throw new Exception("Response PDU OID different");
  }

  public Variable getVariable(String oidvalue) throws Exception {
    Vector<? extends VariableBinding> result = get(oidvalue);
    VariableBinding binding = result.get(0);
    return binding.getVariable();
  }

  /**
   * toValueString gives the value as text whatever its SNMP type.
   */
  public String getString(String oidvalue) throws Exception {
    Vector<? extends VariableBinding> result = get(oidvalue);
    VariableBinding binding = result.get(0);
    return binding.toValueString();
  }

  public long getTimeticks(String oidvalue) throws Exception {
    Vector<? extends VariableBinding> result = get(oidvalue);
    VariableBinding binding = result.get(0);
    Variable variable = binding.getVariable();
    // Only TimeTicks values are accepted. Ticks are hundredths of a second, so 12345 ticks become
    // 123450 ms.
    if (variable.getSyntax() == SMIConstants.SYNTAX_TIMETICKS) {
      TimeTicks t = (TimeTicks) variable;
      return t.toMilliseconds();
    } else {
      throw new Exception("Variable not TimeTicks");
    }
  }

  /**
   * Parsing the text form means non-numeric values throw NumberFormatException.
   */
  public int getInteger(String oidvalue) throws Exception {
    Vector<? extends VariableBinding> result = get(oidvalue);
    VariableBinding variable = result.get(0);
    return Integer.parseInt(variable.toValueString());
  }

  private Vector<? extends VariableBinding> get(String oidvalue) throws Exception {
    // The first request, and the first one after any failure or disconnect, creates the transport
    // here.
    if (snmp == null) {
      connect();
    }
    try {
      CommunityTarget target = new CommunityTarget();
      target.setCommunity(new OctetString(community));
      switch (version) {
      case 2:
        target.setVersion(SnmpConstants.version2c);
        break;
      case 3:
        target.setVersion(SnmpConstants.version3);
        break;
      default:
        target.setVersion(SnmpConstants.version1);
        break;
      }
      target.setAddress(new UdpAddress(address + "/" + port));
      target.setRetries(retries);
      target.setTimeout(timeout);
      PDU pdu = version == 3 ? new ScopedPDU() : new PDU();
      pdu.add(new VariableBinding(new OID(oidvalue)));
      pdu.setType(PDU.GET);
      pdu.setRequestID(new Integer32(1));
      // For v3, every request registers a new USM and user through SNMP.userTarget on this reused
      // instance.
      ResponseEvent response = snmp.get(pdu, version == 3 ? SNMP.userTarget(snmp, target) : target);
      if (response == null) {
        throw new Exception("Agent Timeout");
      } else {
        PDU responsePDU = response.getResponse();
        if (responsePDU == null) {
          throw new Exception("Response PDU not received");
        } else {
          int errorStatus = responsePDU.getErrorStatus();
          int errorIndex = responsePDU.getErrorIndex();
          String errorStatusText = responsePDU.getErrorStatusText();
          if (errorStatus == PDU.noError) {
            return responsePDU.getVariableBindings();
          } else {
            String message = "Request Failed";
            message += "\nError Status = " + errorStatus;
            message += "\nError Index = " + errorIndex;
            message += "\nError Status Text = " + errorStatusText;
            throw new Exception(message);
          }
        }
      }
    } catch (Exception e) {
      // Dropping the instance on any failure, including an agent error status, makes the next
      // request start with a fresh transport.
      disconnect();
      throw e;
    }
  }

}
