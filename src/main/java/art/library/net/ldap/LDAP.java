/*
 * Opens an authenticated JNDI connection to an LDAP directory and looks up person accounts by
 * sAMAccountName. A constructor picks a server and calls autentication, which builds the URL,
 * search base and bind principal from the LDAPServer settings and stores the resulting
 * LdapContext. userExists and getUser reuse that context and base for subtree searches, and close
 * releases it. Usernames go through escapeFilter before they enter a filter, and getAttribute
 * turns each returned attribute into plain text for the User object.
 */
package art.library.net.ldap;

import java.util.Hashtable;
import java.util.List;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.PagedResultsControl;

@SuppressWarnings("ALL")
public class LDAP {

    /**
     * Bare login name from the server settings, without the domain suffix.
     */
    private String accountName = null;

    /**
     * Base DN for every search, built by toDC from the domain, e.g. corp.example.com gives
     * DC=corp,DC=example,DC=com.
     */
    private String ldapSearchBase = null;
    /**
     * Bind principal in name@domain form.
     */
    private String ldapUsername = null;
    private String ldapPassword = null;
    private String ldapAdServer = null;

    /**
     * Connection opened by autentication and shared by both search methods; it stays null until a
     * bind succeeds.
     */
    private LdapContext context = null;

    /**
     * Tries servers in list order and keeps the first that binds. After a failed bind, close()
     * drops any context left from that attempt before the next server is tried. An empty list, or
     * one where every server fails, ends in the generic exception, so the per-server cause is not
     * passed on.
     */
    public LDAP(List<LDAPServer> lLDAPServer) throws Exception {
        for (LDAPServer ldapserver : lLDAPServer) {
            try {
                autentication(ldapserver);
                return;
            } catch (Exception e) {
                close();
            }
        }
        throw new Exception("Autentication error");
    }

    /**
     * Binds to one server and lets its exception reach the caller unchanged.
     */
    public LDAP(LDAPServer ldapServer) throws Exception {
        autentication(ldapServer);
    }

    /**
     * Any error while closing, including a context that was never opened, is swallowed, so this
     * can be called repeatedly.
     */
    public void close() {
        try {
            context.close();
        } catch (Exception e){}
    }

    private void autentication(LDAPServer ldapServer) throws Exception {
        String ldapProtocol = (ldapServer.secure) ? "ldaps://" : "ldap://";
        ldapAdServer = ldapProtocol + ldapServer.address + ":" + ldapServer.port + "/";
        ldapSearchBase = toDC(ldapServer.domain);
        accountName = ldapServer.username;
        ldapUsername = ldapServer.username + "@" + ldapServer.domain;
        ldapPassword = ldapServer.password;
        // Simple bind with the name@domain principal; referrals are followed, so entries held on
        // other servers are chased automatically.
        Hashtable<String, Object> env = new Hashtable<String, Object>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        env.put(Context.SECURITY_PRINCIPAL, ldapUsername);
        env.put(Context.SECURITY_CREDENTIALS, ldapPassword);
        env.put(Context.PROVIDER_URL, ldapAdServer);
        env.put(Context.REFERRAL, "follow");
        // Asks JNDI to return objectSID as a byte array instead of a string.
        env.put("java.naming.ldap.attributes.binary", "objectSID");
        // When tracert is set, the raw BER protocol exchange is written to standard error.
        if (ldapServer.tracert) {
            env.put("com.sun.jndi.ldap.trace.ber", System.err);
        }
        // Creating the context performs the bind, so bad credentials or an unreachable server
        // throw here.
        context = new InitialLdapContext(env, null);
        // Every later request on this context carries a paged-results control marked critical,
        // with a page size of 5000 entries.
        context.setRequestControls(new Control[]{new PagedResultsControl(5000, true)});
    }

    /**
     * Runs the same two-filter lookup as getUser but only inspects the first hit. The result is
     * true when the lowercased text of its sAMAccountName attribute contains the lowercased
     * username.
     */
    public boolean userExists(String username) throws Exception {
        try {
            SearchControls searchControls = new SearchControls();
            searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            // The limit is in milliseconds, so each search may run for up to 5 seconds.
            searchControls.setTimeLimit(5000);
            NamingEnumeration<SearchResult> results = context.search(ldapSearchBase, "(&(objectClass=user)(objectCategory=person)(sAMAccountName=" + escapeFilter(username) + "))", searchControls);
            // If the filter that also requires objectClass=user finds nothing, a looser filter on
            // objectCategory and the account name alone is tried.
            if (!results.hasMore()) {
                results = context.search(ldapSearchBase, "(&(objectCategory=person)(samaccountname=" + escapeFilter(username) + "))", searchControls);
            }
            if (!results.hasMore()) {
                return false;
            }
            SearchResult result = results.next();
            Attribute sAMAccountName = result.getAttributes().get("sAMAccountName");
            // The attribute text includes its id label, e.g. "sAMAccountName: Admin" lowercased
            // contains "admin".
            return sAMAccountName.toString().toLowerCase().indexOf(username.toLowerCase()) >= 0;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Uses the same lookup as userExists and returns null when neither filter matches. Otherwise
     * it fills a User from the first result, and each field is null when its attribute is absent.
     */
    public User getUser(String username) throws Exception {
        try {
            SearchControls searchControls = new SearchControls();
            searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            searchControls.setTimeLimit(5000);
            NamingEnumeration<SearchResult> results = context.search(ldapSearchBase, "(&(objectClass=user)(objectCategory=person)(sAMAccountName=" + escapeFilter(username) + "))", searchControls);
            if (!results.hasMore()) {
                results = context.search(ldapSearchBase, "(&(objectCategory=person)(samaccountname=" + escapeFilter(username) + "))", searchControls);
            }
            if (!results.hasMore()) {
                return null;
            }
            SearchResult result = results.next();
            Attributes attributes = result.getAttributes();
            User user = new User();

            user.CN = getAttribute(attributes, "CN");
            user.sAMAccountName = getAttribute(attributes, "sAMAccountName");
            user.primaryGroupID = getAttribute(attributes, "primaryGroupID");
            user.userPrincipalName = getAttribute(attributes, "userPrincipalName");
            user.mailNickname = getAttribute(attributes, "mailNickname");
            user.company = getAttribute(attributes, "company");
            user.department = getAttribute(attributes, "department");
            user.telephoneNumber = getAttribute(attributes, "telephoneNumber");
            user.employeeID = getAttribute(attributes, "employeeID");
            user.givenName = getAttribute(attributes, "givenName");
            user.displayName = getAttribute(attributes, "displayName");
            user.physicalDeliveryOfficeName = getAttribute(attributes, "physicalDeliveryOfficeName");
            user.homeDirectory = getAttribute(attributes, "homeDirectory");
            user.homeDrive = getAttribute(attributes, "homeDrive");
            // A multi-valued attribute such as memberOf ends up as one string, with the values as
            // the attribute's toString lists them.
            user.memberOf = getAttribute(attributes, "memberOf");

            return user;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Removes the leading "name:" label, case-insensitively, from the attribute's text and trims
     * the rest, e.g. "cn: Main Office" becomes "Main Office". Any failure, including an attribute
     * that is not present, yields null.
     */
    private String getAttribute(Attributes attributes, String name) {
        try {
            return attributes.get(name).toString().replaceFirst("(?i)" + name + ":", "").trim();
        } catch (Exception e) {
            return null;
        }
    }

    // Escapes LDAP filter special characters (RFC 4515)
    private static String escapeFilter(String value) {
        // Null passes through, and concatenating it into a filter inserts the text "null".
        if (value == null) return null;
        StringBuilder buf = new StringBuilder();
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\': buf.append("\\5c"); break;
                case '*': buf.append("\\2a"); break;
                case '(': buf.append("\\28"); break;
                case ')': buf.append("\\29"); break;
                case '\0': buf.append("\\00"); break;
                // All other characters are copied as they are; e.g. a*(b) becomes a\2a\28b\29.
                default: buf.append(c);
            }
        }
        return buf.toString();
    }

    /**
     * Turns a dotted domain into a DN with one DC component per label. Empty labels from leading,
     * trailing or doubled dots are skipped, so .corp..local becomes DC=corp,DC=local.
     */
    private static String toDC(String domainName) {
        StringBuilder buf = new StringBuilder();
        for (String token : domainName.split("\\.")) {
            if (token.length() == 0) continue;
            // The comma goes only between components, never before the first.
            if (buf.length() > 0) buf.append(",");
            buf.append("DC=").append(token);
        }
        return buf.toString();
    }
}
