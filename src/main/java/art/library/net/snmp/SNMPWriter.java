/*
 * Sends one SNMP SET of an integer value to one agent, using the address, port, protocol version,
 * user, password, timeout and retry count given at construction. Each set call builds a new UDP
 * transport and Snmp session, closes the previous session, then sends one PDU and waits for the
 * reply synchronously. A missing event, a missing response PDU or a non-zero error status becomes
 * an exception, and any failure closes the session before rethrowing.
 */
package art.library.net.snmp;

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

public class SNMPWriter {
    /**
     * Shared across calls and left non-null by disconnect, so connect runs only while no session
     * has been created yet.
     */
    private Snmp snmp                   = null;
    private TransportMapping transport  = null;
    
    private String address;
    private int port;
    private int version;
    private String user;
    private String password;
    private int timeout;
    private int retries;
    
    /**
     * Stores the settings only; nothing is opened until the first set. Version 2 selects v2c, 3
     * selects v3, and any other value, such as 0 or 1, selects v1.
     */
    public SNMPWriter (String address, int port, int version, String user, String password, int timeout, int retries){
        this.address    = address;
        this.port       = port;
        this.version    = version;
        this.user       = user;
        this.password   = password;
        this.timeout    = timeout;
        this.retries    = retries;
    }
    
    /**
     * On failure, closes whatever exists and rethrows the original exception.
     */
    private void connect () throws Exception {
        try {
            // aqui es donde selecciono el transporte
            transport = new DefaultUdpTransportMapping();
            transport.listen();
            snmp = new Snmp(transport);
        } catch (Exception e){
            disconnect();
            throw e;
        }
    }
    
    /**
     * Ignores every error, including snmp still being null when connect failed before creating it,
     * so each failure path can call it; the field is not cleared.
     */
    public void disconnect (){
        try {
            snmp.close();
        } catch (Exception e){
        
        }
    }
    
    /**
     * Boxes the int so that the private overload's Integer check accepts it.
     */
    public void set (String oidvalue, int value) throws Exception {
        set (oidvalue, new Integer(value));
    }
        
    /**
     * Only Integer values are encoded, as Integer32; any other type throws before sending, though
     * by then the new session has already replaced the old one.
     */
    private void set (String oidvalue, Object value) throws Exception {
        if (snmp == null){
            connect();
        }

        try {
            // aqui es donde selecciono el transporte...
            TransportMapping transport = new DefaultUdpTransportMapping();
            transport.listen();
            // Send SNMP v3 request, here, on a new session that replaces the previous one.
            disconnect();
            snmp = new Snmp(transport);
            // Create Target
            UserTarget target = new UserTarget();
            switch (version) {
                case 2:
                    target.setVersion(SnmpConstants.version2c);
                    break;
                    
                case 3:
                    target.setVersion(SnmpConstants.version3);
                    break;
                    
                case 1:
                default:
                    target.setVersion(SnmpConstants.version1);
                    break;
            }
            
            // Builds the host/port text that UdpAddress parses; for example host "agent" and port
            // 161 give "agent/161".
            target.setAddress(new UdpAddress(this.address + "/" + this.port));
            target.setRetries(retries);
            target.setTimeout(timeout);
            // Authentication without privacy: the user registered below gets an MD5 authentication
            // passphrase and null privacy settings.
            target.setSecurityLevel(SecurityLevel.AUTH_NOPRIV);
            target.setSecurityName(new OctetString(this.user));

            // Create ScopedPDU
            ScopedPDU pdu = new ScopedPDU();
            OID oid = new OID(oidvalue);
        
            Variable var = null;
            if (value instanceof Integer){
                var = new Integer32((Integer) value);
            } else {
                throw new Exception("value type not implemented yet");
            }
        
            VariableBinding varBind = new VariableBinding(oid,var);
            
            pdu.add(varBind);
            pdu.setType(PDU.SET);
            // Every SET from this writer carries request ID 1.
            pdu.setRequestID(new Integer32(1));
            
            // Setup security model...
            USM usm = new USM(SecurityProtocols.getInstance(), new OctetString(MPv3.createLocalEngineID()), 0);
            SecurityModels.getInstance().addSecurityModel(usm);
 
            // Register the configured user with the USM
            snmp.getUSM().addUser( new OctetString(this.user), new UsmUser(new OctetString(this.user), AuthMD5.ID, new OctetString(this.password), null, null));
            
            // Blocks until a reply arrives or the target's timeout and retries run out.
            ResponseEvent response = snmp.set(pdu, target);
                
            if(response == null){
                throw new Exception("Agent Timeout");
            }
            
            // A null event and an event without a response PDU are reported as separate
            // exceptions.
            PDU responsePDU = response.getResponse();
            if (responsePDU == null) {
                throw new Exception("Response PDU not received");
            }

            int errorStatus = responsePDU.getErrorStatus();
            int errorIndex = responsePDU.getErrorIndex();
            String errorStatusText = responsePDU.getErrorStatusText();

            // The message puts status, index and text on separate lines.
            if (errorStatus != PDU.noError) {
                String message = "Request Failed";
                message += "\nError Status = " + errorStatus;
                message += "\nError Index = " + errorIndex;
                message += "\nError Status Text = " + errorStatusText;
                throw new Exception(message);
            }
        } catch (Exception exception){
            disconnect();
            throw exception;
        }
    }
}
