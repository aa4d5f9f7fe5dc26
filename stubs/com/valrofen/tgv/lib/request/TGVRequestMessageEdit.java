// Stand-in for the document engine's request to edit and send a message (e-mail a document).
package com.valrofen.tgv.lib.request;

public class TGVRequestMessageEdit extends TGVRequestResultEvent {
    private final int type;
    private final String from;
    private final String to;
    private final String cc;
    private final String bcc;
    private final String subject;
    private final String message;
    private final String[] attachments;
    private final String[] mimeTypes;
    private String resultMessage;

    TGVRequestMessageEdit(Object source, TGVUserRequest userRequest, int type, String from, String to,
            String cc, String bcc, String subject, String message, Object[] attachments, Object[] mimeTypes) {
        super(source, userRequest);
        this.type = type;
        this.from = from;
        this.to = to;
        this.cc = cc;
        this.bcc = bcc;
        this.subject = subject;
        this.message = message;
        this.attachments = toStrings(attachments);
        this.mimeTypes = toStrings(mimeTypes);
    }

    private static String[] toStrings(Object[] values) {
        if (values == null) {
            return new String[0];
        }
        String[] out = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = values[i] == null ? null : values[i].toString();
        }
        return out;
    }

    public int getType() {
        return type;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public String getCc() {
        return cc;
    }

    public String getBcc() {
        return bcc;
    }

    public String getSubject() {
        return subject;
    }

    public String getMessage() {
        return message;
    }

    public String[] getAttachments() {
        return attachments;
    }

    public String[] getMimeTypes() {
        return mimeTypes;
    }

    public String getResultMessage() {
        return resultMessage;
    }

    public void setResultMessage(String resultMessage) {
        this.resultMessage = resultMessage;
    }
}
