package art.library.net.snmp;

import static org.junit.jupiter.api.Assertions.*;

import art.library.net.Peer;
import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/** S1-S3 against Debian's snmpd with stubs/snmpd.conf; traps sent by the test with snmp4j. */
class SNMPTest {

  static final String DEBUGGING = "1.3.6.1.4.1.2021.100.20.0";
  static int port;
  static Peer agent;

  @BeforeAll
  static void startAgent() throws Exception {
    port = Peer.freePort();
    File persistent = new File("target/snmp");
    persistent.mkdirs();
    agent = new Peer("snmpd", Map.of("SNMP_PERSISTENT_DIR", persistent.getAbsolutePath()),
        "/usr/sbin/snmpd", "-f", "-Lo", "-C", "-c", "stubs/snmpd.conf", "udp:127.0.0.1:" + port).awaitOutput("NET-SNMP version");
  }

  @AfterAll
  static void stopAgent() throws Exception {
    agent.close();
  }

  @Test
  void getReadsTheAgentsValues() throws Exception {
    assertEquals(72, SNMP.getInteger("127.0.0.1", port, 2, "public", 1000, 1, "1.3.6.1.2.1.1.7.0"));
    SNMPReader reader = new SNMPReader("127.0.0.1", port, 2, "public", 1000, 1);
    assertEquals("art-snmp-agent", reader.getString("1.3.6.1.2.1.1.5.0"));
    assertTrue(reader.getTimeticks("1.3.6.1.2.1.1.3.0") >= 0);
    assertEquals(new OID("1.3.6.1.2.1.1.5.0"), reader.getVariableBinding(".1.3.6.1.2.1.1.5.0").getOid());
    Exception e = assertThrows(Exception.class, () -> reader.getTimeticks("1.3.6.1.2.1.1.5.0"));
    assertEquals("Variable not TimeTicks", e.getMessage());
    e = assertThrows(Exception.class, () -> SNMP.getInteger("127.0.0.1", port, 1, "public", 1000, 1, "1.3.6.1.2.1.1.99.0"));
    assertTrue(e.getMessage().startsWith("Request Failed"));
    reader.disconnect();
  }

  @Test
  void v3SetWritesWithTheGivenPortAndUser() throws Exception {
    SNMP.set("127.0.0.1", port, 3, "artuser", "artpassword", 1000, 1, DEBUGGING, 1);
    assertEquals(1, SNMP.getInteger("127.0.0.1", port, 2, "public", 1000, 1, DEBUGGING));
    new SNMPWriter("127.0.0.1", port, 3, "artuser", "artpassword", 1000, 1).set(DEBUGGING, 0);
    assertEquals(0, SNMP.getInteger("127.0.0.1", port, 2, "public", 1000, 1, DEBUGGING));
    assertThrows(Exception.class, () -> SNMP.set("127.0.0.1", port, 3, "artuser", "wrongpassword", 1000, 1, DEBUGGING, 1));
  }

  @Test
  void trapReachesTheListener() throws Exception {
    int trapPort = Peer.freePort();
    BlockingQueue<Object[]> traps = new LinkedBlockingQueue<>();
    SNMPTrapReceiver receiver = new SNMPTrapReceiver("127.0.0.1", trapPort, "public");
    receiver.addListener(new SNMPListener() {
      public void trap(String address, List<VariableBinding> bindings) {
        traps.add(new Object[] { address, bindings });
      }
    });
    PDU pdu = new PDU();
    pdu.setType(PDU.TRAP);
    pdu.add(new VariableBinding(SnmpConstants.sysUpTime, new TimeTicks(500)));
    pdu.add(new VariableBinding(SnmpConstants.snmpTrapOID, new OID("1.3.6.1.4.1.99999.0.1")));
    pdu.add(new VariableBinding(new OID("1.3.6.1.4.1.99999.1"), new Integer32(42)));
    CommunityTarget target = new CommunityTarget(new UdpAddress("127.0.0.1/" + trapPort), new OctetString("public"));
    target.setVersion(SnmpConstants.version2c);
    Snmp snmp = new Snmp(new DefaultUdpTransportMapping());
    Object[] trap = null;
    for (int i = 0; i < 20 && trap == null; i++) {
      snmp.send(pdu, target);
      trap = traps.poll(250, TimeUnit.MILLISECONDS);
    }
    snmp.close();
    receiver.interrupt();
    assertNotNull(trap);
    assertEquals("127.0.0.1", trap[0]);
    List<VariableBinding> bindings = (List<VariableBinding>) trap[1];
    assertEquals(5000, SNMPListener.getTimeticks(bindings.get(0)));
    assertEquals(42, SNMPListener.getInteger(bindings.get(2)));
  }
}
