/*
 * The constructor deletes the key store, makes a new one and starts listening, so close is needed
 * to free both ports.
 */
package ad;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.SimpleBindRequest;
import com.unboundid.util.ssl.KeyStoreKeyManager;
import com.unboundid.util.ssl.SSLUtil;
import com.unboundid.util.ssl.TrustAllTrustManager;
import java.io.File;
import java.net.InetAddress;
import java.nio.file.Path;

/**
 * Stand-in for Active Directory, for the tests: UnboundID's in-memory directory server with schema
 * checks off and the base DN of the domain (example.com gives DC=example,DC=com). Like AD, it takes a
 * simple bind as user@domain and maps it to the entry with that userPrincipalName. It listens on
 * 127.0.0.1 with LDAP and with LDAPS; the LDAPS certificate, made with keytool, names localhost and
 * 127.0.0.1 and is kept in a PKCS12 key store that a client JVM can use as its trust store.
 */
public class ActiveDirectory implements AutoCloseable {
    private final String domain;
    private final String base;
    private final InMemoryDirectoryServer server;

    public ActiveDirectory(String domain, File keyStore, String password) throws Exception {
        this.domain = domain;
        this.base = "DC=" + domain.replace(".", ",DC=");
        keyStore.delete();
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "ad", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", keyStore.getPath(), "-storepass", password).inheritIO().start();
        if (keytool.waitFor() != 0) {
            throw new IllegalStateException("keytool failed");
        }
        SSLUtil ssl = new SSLUtil(new KeyStoreKeyManager(keyStore, password.toCharArray(), "PKCS12", "ad"), new TrustAllTrustManager());
        InetAddress loopback = InetAddress.getByName("127.0.0.1");

        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(base);
        config.setSchema(null);
        config.setListenerConfigs(
                InMemoryListenerConfig.createLDAPConfig("LDAP", loopback, 0, null),
                InMemoryListenerConfig.createLDAPSConfig("LDAPS", loopback, 0, ssl.createSSLServerSocketFactory(), null));
        config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
            @Override
            public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request) throws LDAPException {
                SimpleBindRequest bind = request.getRequest();
                if (bind.getBindDN().contains("@")) {
                    SearchResultEntry entry = server.searchForEntry(base, SearchScope.SUB, Filter.createEqualityFilter("userPrincipalName", bind.getBindDN()));
                    if (entry == null) {
                        throw new LDAPException(ResultCode.INVALID_CREDENTIALS);
                    }
                    request.setRequest(new SimpleBindRequest(entry.getDN(), bind.getPassword().getValue()));
                }
            }
        });
        server = new InMemoryDirectoryServer(config);
        server.add(new Entry(base, new com.unboundid.ldap.sdk.Attribute("objectClass", "domain")));
        server.add(new Entry("CN=Users," + base, new com.unboundid.ldap.sdk.Attribute("objectClass", "container")));
        server.startListening();
    }

    /** Adds a person in CN=Users, as AD holds it. */
    public void addUser(String account, String password, String cn, String givenName, String displayName, String... memberOf) throws LDAPException {
        Entry user = new Entry("CN=" + cn + ",CN=Users," + base);
        user.addAttribute("objectClass", "top", "person", "organizationalPerson", "user");
        user.addAttribute("objectCategory", "person");
        user.addAttribute("cn", cn);
        user.addAttribute("sAMAccountName", account);
        user.addAttribute("userPrincipalName", account + "@" + domain);
        user.addAttribute("givenName", givenName);
        user.addAttribute("displayName", displayName);
        // memberOf is written straight onto the user; in AD it is a back-link that the server
        // computes from each group's member attribute.
        user.addAttribute("memberOf", memberOf);
        // The in-memory server checks userPassword on bind; AD sets passwords through unicodePwd
        // instead.
        user.addAttribute("userPassword", password);
        server.add(user);
    }

    public int getLdapPort() {
        return server.getListenPort("LDAP");
    }

    public int getLdapsPort() {
        return server.getListenPort("LDAPS");
    }

    @Override
    public void close() {
        server.shutDown(true);
    }
}
