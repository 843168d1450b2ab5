/*
 * Holds a directory user's attributes as strings; each membership getter passes its own prefix to
 * getList, which filters the comma-separated memberOf value.
 */
package art.library.net.ldap;

import java.util.ArrayList;
import java.util.List;

public class User {

    public String CN;
    public String sAMAccountName;
    public String primaryGroupID;
    public String userPrincipalName;
    public String mailNickname;
    public String telephoneNumber;
    public String employeeID;
    public String company;
    public String department;
    public String givenName;
    public String displayName;
    public String physicalDeliveryOfficeName;
    public String employeeType;
    public String homeDirectory;
    public String homeDrive;
    public String memberOf;

    public List<String> getOrganizationalUnitsMembership(){
        return getList("OU=");
    }

    public List<String> getCommonNamesMembership() {
        return getList("CN=");
    }

    public List<String> getDomainComponentMembership() {
        return getList("DC=");
    }

    /**
     * Splits memberOf on commas, trims each piece and keeps those starting with identifier, with
     * the prefix removed; "CN=Sales, OU=Staff" with "OU=" gives ["Staff"].
     */
    public List<String> getList(String identifier) {
        List<String> result = new ArrayList<>();
        try {
            for (String group : memberOf.split(",")) {
                group = group.trim();
                if (group.indexOf(identifier) == 0) {
                    result.add(group.replace(identifier,""));
                }
            }
        } catch (Exception e) {}
        return result;
    }
}
