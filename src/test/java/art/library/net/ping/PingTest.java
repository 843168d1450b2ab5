package art.library.net.ping;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class PingTest {

  @Test
  void pingAnswersForALiveHostOnly() {
    assertTrue(Ping.ping("127.0.0.1", 1, 1000));
    // The .invalid domain never resolves, and ping reports false rather than throwing.
    assertFalse(Ping.ping("no-such-host.invalid", 1, 1000));
  }
}
