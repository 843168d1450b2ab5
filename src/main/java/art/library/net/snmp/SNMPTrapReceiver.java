/*
 * Runs as a background thread that listens for SNMP notifications on a UDP address and forwards
 * their variable bindings to registered SNMPListener objects. The constructor starts the thread,
 * and run keeps calling listen. listen builds a multi-threaded dispatcher, registers this object
 * as the command responder and blocks in wait until interrupted, then closes everything.
 * Dispatcher threads call processPdu for each incoming PDU. It filters by community, answers
 * INFORMs and passes the sender's host and the bindings to every listener. The copy-on-write list
 * lets listeners be added or removed during delivery.
 */
package art.library.net.snmp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.CommunityTarget;
import org.snmp4j.MessageDispatcher;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.MPv1;
import org.snmp4j.mp.MPv2c;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.StateReference;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.security.Priv3DES;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TcpAddress;
import org.snmp4j.smi.TransportIpAddress;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.AbstractTransportMapping;
import org.snmp4j.transport.DefaultTcpTransportMapping;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.snmp4j.util.MultiThreadedMessageDispatcher;
import org.snmp4j.util.ThreadPool;

public class SNMPTrapReceiver extends Thread implements CommandResponder {

  private String address = null;
  private int port = 0;
  private String community = null;
  private List<SNMPListener> listeners = new CopyOnWriteArrayList<SNMPListener>();

  public SNMPTrapReceiver(String address, int port, String community) throws Exception {
    this.address = address;
    this.port = port;
    this.community = community;
    // The thread starts before the constructor returns, so listeners added afterwards miss any
    // notifications that arrive first.
    start();
  }

  public void addListener(SNMPListener listener) {
    listeners.add(listener);
  }

  public void removeListener(SNMPListener listener) {
    listeners.remove(listener);
  }

  @Override
  public void run() {
    // If listen fails, for example because the port is taken, the thread waits one second and
    // tries again. An interrupt during the sleep sets the flag again so the loop ends.
    while (!isInterrupted()) {
      try {
        listen(new UdpAddress(address + "/" + port));
      } catch (Exception e) {
        try {
          sleep(1000);
        } catch (InterruptedException ex) {
          interrupt();
        }
      }
    }
  }

  /**
   * This method is synchronized on this object, so PDUs are handled one at a time despite the
   * dispatcher's thread pool. It can still run while listen is active because wait releases the
   * monitor.
   */
  public synchronized void processPdu(CommandResponderEvent cmdRespEvent) {
    try {
      PDU pdu = cmdRespEvent.getPDU();
      // For v1 and v2c messages the security name holds the community string. PDUs with another
      // community are dropped silently.
      if (pdu != null && community.equals(new String(cmdRespEvent.getSecurityName()))) {
        int pduType = pdu.getType();
        if ((pduType == PDU.TRAP) || (pduType == PDU.V1TRAP) || (pduType == PDU.REPORT) || (pduType == PDU.RESPONSE) || (pduType == PDU.INFORM)) {
          // The bindings are copied before an INFORM is turned into a RESPONSE below, so listeners
          // get the values as received.
          List<VariableBinding> result = new ArrayList<VariableBinding>(pdu.getVariableBindings());
          if (pduType == PDU.INFORM) {
            try {
              // An INFORM is acknowledged by sending the same PDU back as a RESPONSE with zero
              // error status and index. If sending fails, the error is ignored and listeners are
              // still notified.
              pdu.setErrorIndex(0);
              pdu.setErrorStatus(0);
              pdu.setType(PDU.RESPONSE);
              StatusInformation statusInformation = new StatusInformation();
              StateReference ref = cmdRespEvent.getStateReference();
              cmdRespEvent.getMessageDispatcher().returnResponsePdu(
                  cmdRespEvent.getMessageProcessingModel(), cmdRespEvent.getSecurityModel(),
                  cmdRespEvent.getSecurityName(), cmdRespEvent.getSecurityLevel(), pdu,
                  cmdRespEvent.getMaxSizeResponsePDU(), ref, statusInformation);
            } catch (Exception e) {
            }
          }
          String address = cmdRespEvent.getStateReference().getAddress().toString();
          for (SNMPListener listener : listeners) {
            listener.trap(address.substring(0, address.indexOf("/")), result);
          }
        }
      }
    } catch (Exception e) {
    }
  }

  /**
   * synchronized is needed for the wait call inside. Only run calls this, and it always passes a
   * UdpAddress.
   */
  private synchronized void listen(TransportIpAddress address) throws Exception {
    AbstractTransportMapping transport;
    if (address instanceof TcpAddress) {
      transport = new DefaultTcpTransportMapping((TcpAddress) address);
    } else {
      transport = new DefaultUdpTransportMapping((UdpAddress) address);
    }

    // Incoming messages are decoded and dispatched on a pool of 10 threads.
    ThreadPool threadPool = ThreadPool.create("DispatcherPool", 10);
    MessageDispatcher mtDispatcher = new MultiThreadedMessageDispatcher(threadPool, new MessageDispatcherImpl());

    mtDispatcher.addMessageProcessingModel(new MPv1());
    mtDispatcher.addMessageProcessingModel(new MPv2c());
    mtDispatcher.addMessageProcessingModel(new MPv3());

    // The default security protocols and 3DES privacy are added to the global SecurityProtocols
    // singleton on each listen.
    SecurityProtocols.getInstance().addDefaultProtocols();
    SecurityProtocols.getInstance().addPrivacyProtocol(new Priv3DES());

    CommunityTarget target = new CommunityTarget();
    target.setCommunity(new OctetString(community));

    Snmp snmp = new Snmp(mtDispatcher, transport);
    snmp.addCommandResponder(this);

    try {
      transport.listen();
      // There is no notify in this class, so wait returns on an interrupt or on a wakeup. After a
      // wakeup, run opens a new listener.
      this.wait();
    } catch (InterruptedException ex) {
      // Restoring the interrupt flag lets the loop in run stop after cleanup.
      Thread.currentThread().interrupt();
    } finally {
      // Closing the Snmp instance releases the transport and its port, and cancel stops the
      // dispatcher threads, so a retry can bind again.
      snmp.close();
      threadPool.cancel();
    }
  }
}
