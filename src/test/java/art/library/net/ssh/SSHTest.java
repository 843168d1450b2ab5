package art.library.net.ssh;

import static org.junit.jupiter.api.Assertions.*;

import art.library.net.sftp.SFTP;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.List;
import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.util.buffer.ByteArrayBuffer;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** SSH shell sessions and SFTP against Apache MINA SSHD: password and public-key login, shell /bin/sh, SFTP rooted in a temporary folder. */
class SSHTest {
    /**
     * Static, so all tests share one SFTP root.
     */
    @TempDir
    static Path root;
    static SshServer server;
    static byte[] privateKey;

    @BeforeAll
    static void startServer() throws Exception {
        // The PEM private key goes to the SFTP client. The public blob becomes the key the server
        // accepts for art.
        KeyPair key = KeyPair.genKeyPair(new JSch(), KeyPair.RSA, 2048);
        ByteArrayOutputStream pem = new ByteArrayOutputStream();
        key.writePrivateKey(pem);
        privateKey = pem.toByteArray();
        // Parses the SSH wire-format blob into a PublicKey that compareKeys can match.
        PublicKey authorized = new ByteArrayBuffer(key.getPublicKeyBlob()).getRawPublicKey();

        server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        // The host key is generated on first use and reused from target/hostkey.ser after that.
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(Path.of("target/hostkey.ser")));
        server.setPasswordAuthenticator((user, password, session) -> "art".equals(user) && "secret".equals(password));
        server.setPublickeyAuthenticator((user, publicKey, session) -> "art".equals(user) && KeyUtils.compareKeys(authorized, publicKey));
        server.setShellFactory(new ProcessShellFactory("/bin/sh", "/bin/sh"));
        server.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
        // SFTP paths resolve inside root, so "/" is the temporary folder.
        server.setFileSystemFactory(new VirtualFileSystemFactory(root));
        server.start();

        // both clients check the host key against ~/.ssh/known_hosts: here one that names the server as 127.0.0.1 only
        home = System.getProperty("user.home");
        Path ssh = Files.createDirectories(Path.of("target/home/.ssh"));
        // The clients look for .ssh under user.home, so it must point at target/home before any
        // client connects.
        System.setProperty("user.home", ssh.getParent().toAbsolutePath().toString());
        PublicKey hostKey = server.getKeyPairProvider().loadKeys(null).iterator().next().getPublic();
        // Written as [host]:port because the server is not on port 22.
        Files.writeString(ssh.resolve("known_hosts"), "[127.0.0.1]:" + server.getPort() + " " + PublicKeyEntry.toString(hostKey) + "\n");
    }

    static String home;

    @AfterAll
    static void stopServer() throws Exception {
        // Restores the real home so later test classes in the same JVM see it.
        System.setProperty("user.home", home);
        server.stop();
    }

    static SSH ssh(List<String> events, int timeoutChannel) {
        ParametersSSH parameters = new ParametersSSH();
        parameters.username = "art";
        parameters.password = "secret";
        parameters.host = "127.0.0.1";
        parameters.port = server.getPort();
        parameters.timeoutChannel = timeoutChannel;
        SSH ssh = new SSH(parameters);
        ssh.setListener(new SSHListener() {
            public void sessionConnecting(){ events.add("sessionConnecting"); }
            public void channelConnecting(){ events.add("channelConnecting"); }
            public void connected(){ events.add("connected"); }
            public void disconnected(){ events.add("disconnected"); }
        });
        return ssh;
    }

    @Test
    void shellSession() throws Exception {
        List<String> events = new ArrayList<>();
        SSH ssh = ssh(events, 0);
        ssh.start();
        // Waits up to 10 s, 100 times 100 ms, for the connected event.
        for (int i = 0; i < 100 && !events.contains("connected"); i++){
            Thread.sleep(100);
        }
        assertTrue(ssh.isConnected());
        // endsWith, because a disconnected event can come first, as shellRefused shows.
        assertTrue(String.join(" ", events).endsWith("sessionConnecting channelConnecting connected"));

        // receive sends the command and returns the output before the marker, without the line
        // ending.
        assertEquals("one", ssh.receive("echo one; echo END", "END", 3000));
        // Output across a 0.5 s pause is gathered until the marker. Carriage returns are stripped
        // before comparing.
        assertEquals("first\nsecond", ssh.receive("echo first; sleep 0.5; echo second; echo END", "END", 3000).replace("\r", ""));
        ssh.send("printf x");
        assertEquals("x", ssh.read(1000));
        ssh.send("echo line");
        assertEquals("line", ssh.readLine(1000));
        // With no output the read ends in SSHExceptionTimeout after 300 ms.
        assertThrows(SSHExceptionTimeout.class, () -> ssh.readLine(300));
        assertThrows(SSHExceptionTimeout.class, () -> ssh.read(300));
        ssh.send("printf abc");
        // printf ends with no newline, yet readLine still returns abc.
        assertEquals("abc", ssh.readLine(1000));
        // the ending arrives split over two chunks
        assertEquals("a", ssh.receive("printf 'a E'; sleep 0.5; echo ND", "END", 3000));
        ssh.send("printf 'b E'; sleep 0.5; echo ND");
        assertEquals("b", ssh.read("END", 3000));

        ssh.close();
        assertFalse(ssh.isConnected());
        // Sending after close throws with this message.
        SSHException e = assertThrows(SSHException.class, () -> ssh.send("echo late"));
        assertEquals("Not connected", e.getMessage());
    }

    @Test
    void shellRefused() throws Exception {
        // With no shell factory the channel cannot open. The shared server gets its shell back in
        // finally.
        server.setShellFactory(null);
        List<String> events = new ArrayList<>();
        SSH ssh = ssh(events, 3000);
        try {
            assertFalse(ssh.conectar());
            // disconnected comes first, and connected never arrives.
            assertEquals(List.of("disconnected", "sessionConnecting", "channelConnecting"), events);
        } finally {
            ssh.close();
            server.setShellFactory(new ProcessShellFactory("/bin/sh", "/bin/sh"));
        }
    }

    @Test
    void sftpWithKey() throws Exception {
        Path local = Files.writeString(Path.of("target/sftp-upload.txt"), "field data", StandardCharsets.UTF_8);
        SFTP sftp = new SFTP(privateKey, "127.0.0.1", server.getPort(), "art", null);
        // Uploading before connect throws IllegalAccessException.
        Exception e = assertThrows(IllegalAccessException.class, () -> sftp.uploadFile(local.toString(), "/", "data.txt"));
        assertEquals("There is no SFTP session started", e.getMessage());

        // known_hosts names the server as 127.0.0.1, not as localhost
        assertThrows(Exception.class, () -> new SFTP(privateKey, "localhost", server.getPort(), "art", null).connect());

        sftp.connect();
        sftp.uploadFile(local.toString(), "/", "data.txt");
        assertTrue(sftp.listFiles("/").stream().anyMatch(entry -> entry.getFilename().equals("data.txt")));
        assertArrayEquals(Files.readAllBytes(local), sftp.downloadFile("/", "data.txt"));
        // The folder is made directly in root. The relative path "sub" then resolves inside it on
        // the server.
        Files.createDirectories(root.resolve("sub"));
        sftp.uploadFile(local.toString(), "sub", "data.txt");
        assertTrue(sftp.listFiles("sub").stream().anyMatch(entry -> entry.getFilename().equals("data.txt")));
        sftp.disconnect();
    }
}
