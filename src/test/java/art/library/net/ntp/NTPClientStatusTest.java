package art.library.net.ntp;

import static org.junit.jupiter.api.Assertions.*;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;

class NTPClientStatusTest {

  @Test
  void validOnlyWithinInvalidateSecondsAndWrittenToJson() throws Exception {
    NTPClientStatus status = new NTPClientStatus();
    // Valid only while the last update is within invalidate seconds. Here 1 s ago with a limit of
    // 60 gives true.
    status.invalidate = 60;
    status.server = "127.0.0.1";
    status.lastTimestampUpdate = System.currentTimeMillis() - 1000;
    assertTrue(status.getValid());
    JsonNode json = new ObjectMapper().valueToTree(status);
    assertTrue(json.get("Valid").asBoolean());
    assertEquals(60, json.get("Invalidate (s)").asLong());
    assertEquals("127.0.0.1", json.get("Server").asText());

    // 61 000 ms is past the 60 s limit. Valid is recomputed on every serialization.
    status.lastTimestampUpdate = System.currentTimeMillis() - 61000;
    assertFalse(status.getValid());
    assertFalse(new ObjectMapper().valueToTree(status).get("Valid").asBoolean());
  }
}
