package art.library.net.snmp;

import static org.junit.jupiter.api.Assertions.*;

import art.library.net.Peer;
import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.DatagramSocket;
import java.net.InetAddress;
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

/** SNMP GET and v3 SET against Debian's snmpd with stubs/snmpd.conf; traps sent by the test with snmp4j. */
class SNMPTest {

  /**
   * An integer the agent lets artuser write. The set test sets it to 1 and back to 0.
   */
  static final String DEBUGGING = "1.3.6.1.4.1.2021.100.20.0";
  static int port;
  static Peer agent;

  @BeforeAll
  static void startAgent() throws Exception {
    port = Peer.freePort();
    // snmpd keeps its persistent files under target rather than a system folder.
    File persistent = new File("target/snmp");
    persistent.mkdirs();
    // -f keeps snmpd in the foreground so Peer owns the agent's process. -Lo logs to stdout, which
    // is the log awaitOutput reads. -C ignores default config files, so only stubs/snmpd.conf
    // applies.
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
    // A leading dot is accepted and yields the same OID.
    assertEquals(new OID("1.3.6.1.2.1.1.5.0"), reader.getVariableBinding(".1.3.6.1.2.1.1.5.0").getOid());
    // Asking a string variable for TimeTicks throws instead of converting.
    Exception e = assertThrows(Exception.class, () -> reader.getTimeticks("1.3.6.1.2.1.1.5.0"));
    assertEquals("Variable not TimeTicks", e.getMessage());
    // A v1 GET of an OID the agent lacks fails with "Request Failed".
    e = assertThrows(Exception.class, () -> SNMP.getInteger("127.0.0.1", port, 1, "public", 1000, 1, "1.3.6.1.2.1.1.99.0"));
    assertTrue(e.getMessage().startsWith("Request Failed"));
    reader.disconnect();
    // v3: the community names the agent's user without authentication
    assertEquals("art-snmp-agent", new SNMPReader("127.0.0.1", port, 3, "artreader", 1000, 1).getString("1.3.6.1.2.1.1.5.0"));
  }

  /**
   * Counts threads named like snmp4j's UDP listen threads. Equal counts before and after a writer
   * show it leaves none running.
   */
  static long transports() {
    return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("DefaultUDPTransportMapping_0.0.0.0")).count();
  }

  @Test
  void v3SetWritesWithTheGivenPortAndUser() throws Exception {
    // A v3 write is read back with v2c, so the check does not depend on the v3 path.
    SNMP.set("127.0.0.1", port, 3, "artuser", "artpassword", 1000, 1, DEBUGGING, 1);
    assertEquals(1, SNMP.getInteger("127.0.0.1", port, 2, "public", 1000, 1, DEBUGGING));
    long open = transports();
    SNMPWriter writer = new SNMPWriter("127.0.0.1", port, 3, "artuser", "artpassword", 1000, 1);
    writer.set(DEBUGGING, 0);
    // One writer serves repeated sets.
    writer.set(DEBUGGING, 0);
    writer.disconnect();
    assertEquals(open, transports());
    assertEquals(0, SNMP.getInteger("127.0.0.1", port, 2, "public", 1000, 1, DEBUGGING));
    // no agent on that port: the writer gives up after its own timeout of 100 ms, without retries
    long start = System.currentTimeMillis();
    assertThrows(Exception.class, () -> new SNMPWriter("127.0.0.1", Peer.freePort(), 3, "artuser", "artpassword", 100, 0).set(DEBUGGING, 1));
    assertTrue(System.currentTimeMillis() - start < 1000);
    // A wrong v3 password makes the set throw.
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
    // The payload sits at index 2, after sysUpTime and snmpTrapOID.
    pdu.setType(PDU.TRAP);
    pdu.add(new VariableBinding(SnmpConstants.sysUpTime, new TimeTicks(500)));
    pdu.add(new VariableBinding(SnmpConstants.snmpTrapOID, new OID("1.3.6.1.4.1.99999.0.1")));
    pdu.add(new VariableBinding(new OID("1.3.6.1.4.1.99999.1"), new Integer32(42)));
    CommunityTarget target = new CommunityTarget(new UdpAddress("127.0.0.1/" + trapPort), new OctetString("public"));
    target.setVersion(SnmpConstants.version2c);
    CommunityTarget other = new CommunityTarget(new UdpAddress("127.0.0.1/" + trapPort), new OctetString("private"));
    other.setVersion(SnmpConstants.version2c);
    // The copy carries 7 and goes out under community private. The receiver, set up for public,
    // must drop it.
    PDU unknown = (PDU) pdu.clone();
    unknown.set(2, new VariableBinding(new OID("1.3.6.1.4.1.99999.1"), new Integer32(7)));
    Snmp snmp = new Snmp(new DefaultUdpTransportMapping());
    Object[] trap = null;
    // UDP can be lost, or the receiver may not be bound yet. Both traps are resent up to 20 times,
    // 250 ms apart, about 5 s in all.
    for (int i = 0; i < 20 && trap == null; i++) {
      snmp.send(unknown, other);
      snmp.send(pdu, target);
      trap = traps.poll(250, TimeUnit.MILLISECONDS);
    }
    // Gives a late trap time to arrive before checking that none carries 7.
    Thread.sleep(250);
    snmp.close();
    receiver.interrupt();
    // The receiver is a thread: interrupt stops it, and join waits up to 2 s.
    receiver.join(2000);
    // the trap with another community does not reach the listener; the receiver released its port
    for (Object[] later : traps) {
      assertEquals(42, SNMPListener.getInteger(((List<VariableBinding>) later[1]).get(2)));
    }
    // Binding the port throws unless the receiver released it.
    new DatagramSocket(trapPort, InetAddress.getByName("127.0.0.1")).close();
    assertNotNull(trap);
    assertEquals("127.0.0.1", trap[0]);
    List<VariableBinding> bindings = (List<VariableBinding>) trap[1];
    // TimeTicks count hundredths of a second: 500 ticks read back as 5000 ms.
    assertEquals(5000, SNMPListener.getTimeticks(bindings.get(0)));
    assertEquals(42, SNMPListener.getInteger(bindings.get(2)));
  }

  @Test
  void receiverWaitsWhileItsPortIsTaken() throws Exception {
    // The port stays taken, so the receiver cannot bind and keeps trying.
    try (DatagramSocket taken = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
      SNMPTrapReceiver receiver = new SNMPTrapReceiver("127.0.0.1", taken.getLocalPort(), "public");
      Thread.sleep(500);
      // CPU time in ns after 500 ms. Under 100_000_000 ns (100 ms) means the receiver waits
      // between attempts instead of spinning.
      long cpu = ManagementFactory.getThreadMXBean().getThreadCpuTime(receiver.getId());
      receiver.interrupt();
      receiver.join(2000);
      assertFalse(receiver.isAlive());
      assertTrue(cpu < 100_000_000L, "receiver busy " + cpu + " ns");
    }
  }
}
