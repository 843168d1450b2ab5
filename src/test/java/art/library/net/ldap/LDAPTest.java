package art.library.net.ldap;

import static org.junit.jupiter.api.Assertions.*;

import ad.ActiveDirectory;
import art.library.net.Peer;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.io.File;
import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** LDAP and LDAPS against the Active Directory stand-in (stubs/ad), whose certificate the JVM trusts. */
class LDAPTest {
    static ActiveDirectory directory;

    @BeforeAll
    static void startDirectory() throws Exception {
        File keyStore = new File("target/ad.p12");
        // The JVM trusts what target/ad.p12 holds. These properties must be set before the first
        // TLS handshake, because the default SSL context reads them when it is created.
        System.setProperty("javax.net.ssl.trustStore", keyStore.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        directory = new ActiveDirectory("example.com", keyStore, "changeit");
        directory.addUser("jsmith", "secret", "John Smith", "John", "Smith, John",
                "CN=Operators,OU=Groups,DC=example,DC=com", "CN=Engineers,OU=Plant,DC=example,DC=com");
    }

    @AfterAll
    static void stopDirectory() {
        directory.close();
    }

    static List<LDAPServer> servers(String password) throws Exception {
        // The first entry points at a port nobody listens on, so LDAP must fall through to the
        // second, the directory. The password goes into the JSON unescaped and must hold no quote
        // or backslash.
        String json = "[{\"Address\":\"127.0.0.1\",\"Port\":" + Peer.freePort() + ",\"Domain\":\"example.com\",\"Username\":\"jsmith\",\"Password\":\"" + password + "\"},"
                + "{\"Address\":\"127.0.0.1\",\"Port\":" + directory.getLdapPort() + ",\"Domain\":\"example.com\",\"Username\":\"jsmith\",\"Password\":\"" + password + "\"}]";
        return new ObjectMapper().readValue(json, new TypeReference<List<LDAPServer>>(){});
    }

    @Test
    void loginAndLookupThroughTheFirstServerThatBinds() throws Exception {
        LDAP ldap = new LDAP(servers("secret"));
        assertTrue(ldap.userExists("jsmith"));
        // Account names are matched regardless of case.
        assertTrue(ldap.userExists("JSmith"));
        assertFalse(ldap.userExists("nobody"));
        User user = ldap.getUser("jsmith");
        assertEquals("John Smith", user.CN);
        assertEquals("jsmith", user.sAMAccountName);
        assertEquals("jsmith@example.com", user.userPrincipalName);
        assertEquals("Smith, John", user.displayName);
        // Memberships keep the order of the DNs given to addUser. The CN values and the OU values
        // are each taken from those DNs.
        assertEquals(List.of("Operators", "Engineers"), user.getCommonNamesMembership());
        assertEquals(List.of("Groups", "Plant"), user.getOrganizationalUnitsMembership());
        ldap.close();

        // With a wrong password neither server binds, and the constructor throws. The message is
        // matched with its spelling as is.
        Exception e = assertThrows(Exception.class, () -> new LDAP(servers("wrong")));
        assertEquals("Autentication error", e.getMessage());
    }

    @Test
    void ldapsOverTls() throws Exception {
        LDAPS ldaps = new LDAPS(new LDAPServer("127.0.0.1", directory.getLdapsPort(), "example.com", "jsmith", "secret"));
        assertTrue(ldaps.userExists("jsmith"));
        assertFalse(ldaps.userExists("nobody"));
        ldaps.close();
        // A closed LDAPS no longer answers lookups.
        assertThrows(Exception.class, () -> ldaps.userExists("jsmith"));
    }
}
