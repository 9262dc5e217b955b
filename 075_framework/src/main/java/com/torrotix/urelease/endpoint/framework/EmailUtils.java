/*
 * Sets up a shared email spooler from server properties, renders template-based messages and
 * queues them for sending. startEmailServices checks the configuration and then builds an
 * EmailService and an EmailSpoolManager that writes under the working directory. sendEmail queues
 * through that static spoolManager, and stopEmailServices shuts it down, so both need
 * startEmailServices to have run first. generateEmailBody renders a template without using the
 * spooler.
 */
package com.torrotix.urelease.endpoint.framework;

import com.torrotix.air.notification.email.Attachment;
import com.torrotix.air.notification.email.EmailService;
import com.torrotix.air.notification.email.TemplatedEmailMessage;
import com.torrotix.air.notification.email.spooler.EmailSpoolManager;
import com.torrotix.air.notification.template.MultiSectionTemplate;
import com.torrotix.air.notification.template.TemplateLoader;

import java.io.File;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

public class EmailUtils {

    protected static Logger log = Logger.getLogger(EmailUtils.class);

    /**
     * Stays null until startEmailServices succeeds. Before that, stopEmailServices throws
     * NullPointerException and sendEmail fails with a wrapped exception.
     */
    protected static EmailSpoolManager spoolManager;

    public static void startEmailServices(File workingDir, Properties properties) {

        // Every key must be present, even if empty; the first missing key in this order is named
        // in the exception.
        String[] props = new String[] { "mail.smtp.host", "mail.smtp.port", "mail.sender", "mail.smtp.user", "mail.smtp.password", "mail.smtp.secure" };

        for (String prop : props) {
            if (!properties.containsKey(prop)) {
                throw new IllegalStateException(
                        "IBM TorroTix Release has not been configured for email services! Please add missing server.property: " + prop);
            }
        }

        // Only host, port and sender must be non-empty; user, password and secure may be blank.
        if (properties.getProperty("mail.smtp.host").isEmpty() || //
                properties.getProperty("mail.smtp.port").isEmpty() || //
                properties.getProperty("mail.sender").isEmpty()) {
            throw new IllegalStateException(
                    "IBM TorroTix Release has not been configured for email services! Please ensure these properties in server.properties have been added: mail.smtp.host, mail.smtp.port, and mail.sender");
        }

        startEmailServices(workingDir, //
                properties.getProperty("mail.smtp.host"), //
                Integer.parseInt(properties.getProperty("mail.smtp.port")), //
                properties.getProperty("mail.sender"), //
                properties.getProperty("mail.smtp.user"), //
                properties.getProperty("mail.smtp.password"), //
                Boolean.parseBoolean(properties.getProperty("mail.smtp.secure")));
    }

    public static void startEmailServices(File workingDir, String host, int port, String sender, //
            String userName, String password, boolean useTls) {
        try {
            log.info("Configuring email spooler...");
            EmailService emailService = new EmailService(host, port, sender, userName, password, useTls);

            // Both spool directories are subdirectories of workingDir.
            File spooledEmailDir = new File(workingDir, "spooled-email");
            log.debug("    spooled email storage located in " + spooledEmailDir);
            File spooledEmailFailedDir = new File(workingDir, "spooled-email-failed");
            log.debug("    spooled email failed storage located in " + spooledEmailFailedDir);
            spoolManager = new EmailSpoolManager(emailService, spooledEmailDir, spooledEmailFailedDir, 5);
            // The collector must be started here, since sendEmail only passes messages to
            // spoolManager.
            spoolManager.startCollector();
            log.info("    done");
        }
        catch (Exception e) {
            log.error("Could not configure email services", e);
            // Logs the failure, then rethrows it unchecked so startup cannot go on without email.
            throw new RuntimeException(e);
        }
    }

    public static void sendEmail(File templateDir, String templateName, Map<String, Object> context,
            Collection<String> recipients, List<Attachment> attachments) {
        try {
            // The template is loaded from disk again on each call.
            TemplateLoader templateLoader = new TemplateLoader(templateDir.getAbsolutePath());
            // get the template
            MultiSectionTemplate template = templateLoader.getMultiSectionTemplateByName(templateName);
            // populate the email object
            TemplatedEmailMessage email = new TemplatedEmailMessage(template, context);
            for (String recipient : recipients) {
                email.addToRecipient(recipient.trim());
            }
            for (Attachment attachment : attachments) {
                email.addAttachment(attachment);
            }
            // Hands the message to the spooler; failures here are logged with the recipient count
            // and rethrown unchecked.
            spoolManager.send(email);
        }
        catch (Exception e) {
            log.error("Could not send email to " + recipients.size() + " addresses", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds the same templated message as sendEmail but returns only its body text; spoolManager
     * is never used.
     */
    public static String generateEmailBody(File templateDir, String templateName, Map<String, Object> context) {
        try {
            TemplateLoader templateLoader = new TemplateLoader(templateDir.getAbsolutePath());
            // get the template
            MultiSectionTemplate template = templateLoader.getMultiSectionTemplateByName(templateName);
            // populate the email object
            TemplatedEmailMessage email = new TemplatedEmailMessage(template, context);
            return email.getBody().getString();
        }
        catch (Exception e) {
            log.error("Could not generate email body", e);
            throw new RuntimeException(e);
        }
    }

    public static void stopEmailServices() {
        try {
            // try to allow spooler to send
            Thread.sleep(10000); // 10s
        }
        catch (InterruptedException e) {
            log.error("Exception sleeping thread -- email may be queued but not sent!", e);
        }
        // Runs even if the sleep was interrupted.
        spoolManager.shutdownCollector();
    }

    public static Date longToDate(long timestamp) {
        // Zero and negative values are rejected: 0 throws, while 1 gives one millisecond after the
        // epoch.
        if (timestamp <= 0) {
            throw new IllegalArgumentException("long value does not represent a valid timestamp");
        }
        return new Date(timestamp);
    }

    public static String linesToBreaks(String input) {
        if (input == null) {
            return input;
        }
        // Only "\n" is replaced, so "a\r\nb" becomes "a\r<br/>b".
        return input.replace("\n", "<br/>");
    }
}
