/*
 * Holds a snapshot of an NTP client's state for JSON output through Jackson, each public field
 * mapped to a readable key and written in the order set by the class-level property order. Other
 * code fills in the fields, while "Valid" is worked out when the object is serialized, from the
 * last update time and the invalidation period. Apart from the epoch value, the timestamps, the
 * round-trip delay and the offset are kept as preformatted strings.
 */
package art.library.net.ntp;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

@JsonPropertyOrder({ "Enabled", "Valid", "Server", "Maximum offset (ms)", "Invalidate (s)", "Last timestamp update epoch", "Last timestamp update UTC", "Last timestamp update local", "Stratum", "Version", "Reference type", "Leap indicator", "Poll", "Root delay (ms)",
    "Root dispsersion (ms)", "Reference identifier", "Reference timestamp", "Originate timestamp", "Receive timestamp", "Transmit timestamp", "Destination timestamp", "Roundtrip delay (ms)", "Offset" })
public class NTPClientStatus {

  @JsonProperty(value = "Enabled")
  public boolean enabled = false;
  // Epoch milliseconds, compared with System.currentTimeMillis() in getValid; while it stays 0,
  // getValid is false unless invalidate exceeds the current epoch in seconds.
  public
  @JsonProperty(value = "Last timestamp update epoch")
  long lastTimestampUpdate;
  public
  @JsonProperty(value = "Last timestamp update UTC")
  String lastTimestampUpdateUTC;
  public
  @JsonProperty(value = "Last timestamp update local")
  String lastTimestampUpdateLocal;
  public
  @JsonProperty(value = "Server")
  String server;
  public
  @JsonProperty(value = "Maximum offset (ms)")
  long maximumOffset;
  // Seconds; getValid multiplies it by 1000 to compare with elapsed milliseconds.
  public
  @JsonProperty(value = "Invalidate (s)")
  long invalidate;
  public
  @JsonProperty(value = "Reference type")
  String referenceType;

  @JsonProperty(value = "Valid")
  public boolean getValid() {
    // The status stays valid while the time since the last update is under the invalidation
    // period: with invalidate 60 and an update 30000 ms ago, 30000 < 60000 gives true, and at
    // 60000 ms or more it gives false.
    return System.currentTimeMillis() - lastTimestampUpdate < invalidate * 1000;
  }

  @JsonProperty(value = "Stratum")
  public int stratum = 0;
  @JsonProperty(value = "Version")
  public int version = 0;
  @JsonProperty(value = "Leap indicator")
  public int leapIndicator = 0;
  @JsonProperty(value = "Poll")
  public int poll = 0;

  @JsonProperty(value = "Root delay (ms)")
  public double rootDelay;
  @JsonProperty(value = "Root dispsersion (ms)")
  public double rootDispersion;

  @JsonProperty(value = "Reference identifier")
  public String referenceIdentifier;
  @JsonProperty(value = "Reference timestamp")
  public String referenceTimestamp;
  @JsonProperty(value = "Originate timestamp")
  public String originateTimestamp;
  @JsonProperty(value = "Receive timestamp")
  public String receiveTimestamp;
  @JsonProperty(value = "Transmit timestamp")
  public String transmitTimestamp;
  @JsonProperty(value = "Destination timestamp")
  public String destinationTimestamp;
  @JsonProperty(value = "Roundtrip delay (ms)")
  public String roundtripDelay;
  @JsonProperty(value = "Offset (ms)")
  public String offset;
}
