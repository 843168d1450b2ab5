/*
 * Holds the settings for reaching an LDAP server, filled by Jackson from JSON keys named in the
 * annotations.
 */
package art.library.net.ldap;

import com.fasterxml.jackson.annotation.JsonProperty;

public class LDAPServer {

    @JsonProperty(value = "Address")
    public String address;

    @JsonProperty(value = "Port")
    public int port;

    @JsonProperty(value = "Domain")
    public String domain;

    @JsonProperty(value = "Username")
    public String username;

    @JsonProperty(value = "Password")
    public String password;

    @JsonProperty(value = "Secure")
    public boolean secure = false;

    @JsonProperty(value = "Tracert")
    public boolean tracert = false;

    /**
     * Jackson calls this no-argument constructor when building an instance from JSON.
     */
    public LDAPServer(){}

    public LDAPServer(String address, int port, String domain, String username, String password){
        this.address = address;
        this.port = port;
        this.domain = domain;
        this.username = username;
        this.password = password;
    }
}
