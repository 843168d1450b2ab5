/*
 * Provides one-shot SNMP helpers: each call creates its own UDP transport and Snmp instance, sends
 * one request, checks the reply and closes the instance in finally. The get path reads an OID
 * through a community target, and for version 3 it uses userTarget, which treats the community as
 * an unauthenticated user. getInteger parses the first returned value. set writes an integer as an
 * MD5-authenticated user. Failures surface as exceptions whose messages separate an absent
 * response event, a missing response PDU and an agent error status.
 */
package art.library.net.snmp;

import java.util.Vector;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.ScopedPDU;
import org.snmp4j.Snmp;
import org.snmp4j.TransportMapping;
import org.snmp4j.UserTarget;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.SecurityModels;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public class SNMP {

  /**
   * Only the first binding is used. parseInt throws NumberFormatException when the value text is
   * not a plain decimal, for example an exception value such as noSuchObject.
   */
  public static int getInteger(String address, int port, int version, String community, int timeout, int attempts, String oidvalue) throws Exception {
    Vector<? extends VariableBinding> result = get(address, port, version, community, timeout, attempts, oidvalue);
    VariableBinding variable = result.get(0);
    return Integer.parseInt(variable.toValueString());
  }

  /**
   * Passing an Integer object rather than an int makes overload resolution pick the private Object
   * version, because Java's first resolution phase allows no unboxing. This method therefore does
   * not call itself.
   */
  public static void set(String address, int port, int version, String user, String password, int timeout, int attempts, String oidvalue, int value) throws Exception {
    set(address, port, version, user, password, timeout, attempts, oidvalue, new Integer(value));
  }

  private static Vector<? extends VariableBinding> get(String address, int port, int version, String community, int timeout, int attempts, String oidvalue) throws Exception {
    Snmp snmp = null;
    try {
      TransportMapping transport = new DefaultUdpTransportMapping();
      transport.listen();
      snmp = new Snmp(transport);
      CommunityTarget target = new CommunityTarget();
      target.setCommunity(new OctetString(community));
      // Version 2 maps to v2c and 3 maps to v3. Any other number, including 1 or 0, falls back to
      // v1.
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
      target.setRetries(attempts);
      target.setTimeout(timeout);
      // SNMPv3 messages need a ScopedPDU, which carries a context. Earlier versions use a plain
      // PDU.
      PDU pdu = version == 3 ? new ScopedPDU() : new PDU();
      pdu.add(new VariableBinding(new OID(oidvalue)));
      pdu.setType(PDU.GET);
      // A fixed request ID is enough because each call uses a fresh Snmp instance with only one
      // request outstanding.
      pdu.setRequestID(new Integer32(1));
      ResponseEvent response = snmp.get(pdu, version == 3 ? userTarget(snmp, target) : target);
      if (response == null) {
        throw new Exception("Agent Timeout");
      } else {
        PDU responsePDU = response.getResponse();
        // A response event without a response PDU generally means the agent did not answer within
        // the timeout and retries.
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
      throw e;
    } finally {
      try {
        // snmp is still null if creating the transport or listening failed. The resulting
        // exception is swallowed so the original one propagates. Closing the Snmp instance also
        // closes its transport.
        snmp.close();
      } catch (Exception e) {
      }
    }
  }

  /** SNMPv3 has no community: there the community names a user without authentication (noAuthNoPriv). */
  static UserTarget userTarget(Snmp snmp, CommunityTarget community) {
    // Each call registers a new USM with a freshly created local engine ID in the global
    // SecurityModels singleton. The community string is then added as a user with no
    // authentication or privacy protocol.
    SecurityModels.getInstance().addSecurityModel(new USM(SecurityProtocols.getInstance(), new OctetString(MPv3.createLocalEngineID()), 0));
    snmp.getUSM().addUser(community.getCommunity(), new UsmUser(community.getCommunity(), null, null, null, null));
    UserTarget target = new UserTarget(community.getAddress(), community.getCommunity(), new byte[0], SecurityLevel.NOAUTH_NOPRIV);
    target.setVersion(SnmpConstants.version3);
    // Retries and timeout are copied so a v3 request waits and retries like the community target
    // built by the caller.
    target.setRetries(community.getRetries());
    target.setTimeout(community.getTimeout());
    return target;
  }

  private static void set(String address, int port, int version, String user, String password, int timeout, int attempts, String oidvalue, Object value) throws Exception {
    Snmp snmp = null;
    try {
      TransportMapping transport = new DefaultUdpTransportMapping();
      transport.listen();
      snmp = new Snmp(transport);
      // Unlike get, this path always uses a UserTarget at AUTH_NOPRIV with the given user name,
      // whatever version number is passed.
      UserTarget target = new UserTarget();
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
      target.setRetries(attempts);
      target.setTimeout(timeout);
      target.setSecurityLevel(SecurityLevel.AUTH_NOPRIV);
      target.setSecurityName(new OctetString(user));
      ScopedPDU pdu = new ScopedPDU();
      OID oid = new OID(oidvalue);
      Variable var = null;
      // Only Integer values are converted, to Integer32. Any other type throws before a transport
      // message is sent.
      if (value instanceof Integer) {
        var = new Integer32((Integer) value);
      } else {
        throw new Exception("value type not implemented yet");
      }
      VariableBinding varBind = new VariableBinding(oid, var);
      pdu.add(varBind);
      pdu.setType(PDU.SET);
      pdu.setRequestID(new Integer32(1));
      USM usm = new USM(SecurityProtocols.getInstance(), new OctetString(MPv3.createLocalEngineID()), 0);
      SecurityModels.getInstance().addSecurityModel(usm);
      // The user authenticates with MD5 and the given password, with no privacy protocol, which
      // matches the AUTH_NOPRIV level set on the target.
      snmp.getUSM().addUser(new OctetString(user), new UsmUser(new OctetString(user), AuthMD5.ID, new OctetString(password), null, null));
      ResponseEvent response = snmp.set(pdu, target);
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
          // A successful set returns nothing. Only a non-zero error status is turned into an
          // exception.
          if (errorStatus != PDU.noError) {
            String message = "Request Failed";
            message += "\nError Status = " + errorStatus;
            message += "\nError Index = " + errorIndex;
            message += "\nError Status Text = " + errorStatusText;
            throw new Exception(message);
          }
        }
      }
    } catch (Exception e) {
      throw e;
    } finally {
      try {
        snmp.close();
      } catch (Exception e) {
      }
    }
  }
}
