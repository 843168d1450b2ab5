/*
 * Wraps a JSch session that logs in to an SFTP server with a password and an optional private key,
 * then uploads, downloads and lists files over it. connect must succeed before any transfer. Each
 * transfer opens its own sftp channel on the shared session, changes to the given folder and
 * closes the channel in finally. The session stays open until disconnect. Host keys are checked
 * strictly against the known-hosts file set in connect.
 */
package art.library.net.sftp;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * Private keys protected with a passphrase are not supported. If you have one, remove the passphrase:
 * ssh-keygen -p -m PEM -f private.key
 */
public class SFTP {

  private Session session = null;
  private byte[] privatekey = null;
  private String address = null;
  private int port = 0;
  private String username = null;
  private String password = null;

  public SFTP(final byte[] privatekey, final String address, final int port, final String username, final String password) {
    this.privatekey = privatekey;
    this.address = address;
    this.port = port;
    this.username = username;
    this.password = password;
  }

  /**
   * Only a session that is still connected blocks a new connect. A null or dropped session is
   * simply replaced.
   */
  public void connect() throws Exception {
    if (session != null && session.isConnected()) {
      throw new IllegalAccessException("SFTP session already started");
    }
    JSch jsch = new JSch();
    if (privatekey != null) {
      // The key bytes are added with no public key and no passphrase, which matches the class note
      // about passphrase-protected keys.
      jsch.addIdentity("sftpIdentityKey", privatekey, null, null);
      System.out.println("Identity added");
    }
    jsch.setKnownHosts("~/.ssh/known_hosts");
    session = jsch.getSession(username, address, port);
    session.setPassword(password);
    System.out.println("Session created");
    Properties config = new Properties();
    // With strict checking, session.connect fails for a host whose key is not in the known-hosts
    // file or does not match it.
    config.put("StrictHostKeyChecking", "yes");
    session.setConfig(config);
    session.connect();
  }

  public void uploadFile(final String filepath, final String remoteFolder, final String remoteName) throws Exception {
    ChannelSftp channelSftp = null;
    try {
      if (session != null && session.isConnected()) {
        channelSftp = (ChannelSftp) session.openChannel("sftp");
        channelSftp.connect();
        channelSftp.cd(remoteFolder);
        // The local file at filepath is stored as remoteName inside remoteFolder, because the cd
        // above changes the channel's working directory.
        channelSftp.put(filepath, remoteName);
      } else {
        throw new IllegalAccessException("There is no SFTP session started");
      }
    } finally {
      closeChannel(channelSftp);
    }
  }

  public byte[] downloadFile(final String folder, final String name) throws Exception {
    ChannelSftp channelSftp = null;
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    try {
      if (session != null && session.isConnected()) {
        channelSftp = (ChannelSftp) session.openChannel("sftp");
        channelSftp.connect();
        channelSftp.cd(folder);
        // The whole remote file is buffered in memory, so its size is limited by the heap.
        channelSftp.get(name, bos);
        // Closing a ByteArrayOutputStream has no effect, so toByteArray still returns the
        // collected bytes.
        bos.close();
        return bos.toByteArray();
      } else {
        throw new IllegalAccessException("There is no SFTP session started");
      }
    } finally {
      closeChannel(channelSftp);
      try {
        bos.close();
      } catch (Exception e) {
      }
    }
  }

  public List<ChannelSftp.LsEntry> listFiles(final String folder) throws Exception {
    ChannelSftp channelSftp = null;
    try {
      if (session != null && session.isConnected()) {
        channelSftp = (ChannelSftp) session.openChannel("sftp");
        channelSftp.connect();
        channelSftp.cd(folder);
        // Collections.list copies the entries into a new list, so the result stays usable after
        // the channel is closed in finally.
        return Collections.list(channelSftp.ls(".").elements());
      } else {
        throw new IllegalAccessException("There is no SFTP session started");
      }
    } finally {
      closeChannel(channelSftp);
    }
  }

  public final void disconnect() {
    try {
      // If connect was never called, session is null and the exception is swallowed, so calling
      // this is always silent.
      session.disconnect();
    } catch (Exception e) {
    }
  }

  /**
   * exit and disconnect are guarded separately so a failing exit still lets disconnect run. A null
   * channel, which occurs when no session was started, only raises exceptions that are caught
   * here.
   */
  private void closeChannel(final ChannelSftp channelSftp) {
    try {
      channelSftp.exit();
    } catch (Exception e) {
    }
    try {
      channelSftp.disconnect();
    } catch (Exception e) {
    }
  }
}
