/*
 * Holds the seven strings of an email request, set once in the constructor and returned unchanged
 * by the getters. Nothing here checks, trims or defaults them.
 */
package com.quanelix.snapserv.transport;

/**
 * The options of an "email document" request. Server and from address may be null or empty,
 * and then the configured ones are used.
 */
public class EmailProperties {

    private String emailTo;
    private String emailCC;
    private String emailBCC;
    private String emailSubject;
    private String emailBody;
    private String emailServer;
    private String emailFromAddress;

    /**
     * Every parameter is a String, so the compiler cannot catch swapped arguments. Callers must
     * keep the order to, cc, bcc, subject, body, server, from.
     */
    public EmailProperties(String emailTo, String emailCC, String emailBCC, String emailSubject,
            String emailBody, String emailServer, String emailFromAddress) {
        this.emailTo = emailTo;
        this.emailCC = emailCC;
        this.emailBCC = emailBCC;
        this.emailSubject = emailSubject;
        this.emailBody = emailBody;
        this.emailServer = emailServer;
        this.emailFromAddress = emailFromAddress;
    }

    public String getEmailTo() {
        return emailTo;
    }

    public String getEmailCC() {
        return emailCC;
    }

    public String getEmailBCC() {
        return emailBCC;
    }

    public String getEmailSubject() {
        return emailSubject;
    }

    public String getEmailBody() {
        return emailBody;
    }

    public String getEmailServer() {
        return emailServer;
    }

    public String getEmailFromAddress() {
        return emailFromAddress;
    }
}
