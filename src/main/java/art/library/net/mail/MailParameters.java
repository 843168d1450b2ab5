/*
 * Plain public fields carry one mail's addressing, server login, subject, body and attachments,
 * which default to empty.
 */
package art.library.net.mail;

public class MailParameters {
	public String from;
	public String to;
	public String server;
	public String user;
	public String password;
	public String subject;
	public String body;
	public String [] attachments=new String[0];
	
}
