/*
 * Checks whether a host answers by running the operating system's ping command and looking for a
 * reply line containing "TTL" in its output, returning false on any failure.
 */
package art.library.net.ping;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class Ping {

  public static boolean ping(String host, int count, int timeout) {
    try {
      String strCommand = "";

      // Windows ping takes its timeout in milliseconds. Other systems take whole seconds, so the
      // value is rounded up: 1500 ms gives (1500 + 999) / 1000 = 2.
      if (System.getProperty("os.name").startsWith("Windows"))
        strCommand = "ping -n " + count + " -w " + timeout + " " + host;
      else
        strCommand = "ping -c " + count + " -W " + ((timeout + 999) / 1000) + " " + host;

      Process process = Runtime.getRuntime().exec(strCommand);

      BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

      String line;

      boolean salir = false;
      while (!salir) {
        try {
          // exitValue throws while the process is still running, so the loop ends only after the
          // process has exited and no buffered output remains. Until then, each readLine waits for
          // the next line.
          process.exitValue();
          salir = !reader.ready();
        } catch (Exception e) {
        }

        line = reader.readLine();

        // The position must be greater than 0, so a line that starts with "TTL" is not counted as
        // a reply.
        if (line != null && line.toUpperCase().indexOf("TTL") > 0) {
          process.destroy();
          return true;
        }
      }
      process.destroy();
      return false;
    } catch (Exception e) {
      return false;
    }
  }
}
