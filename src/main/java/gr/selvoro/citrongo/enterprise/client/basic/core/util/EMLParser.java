/*
 * Parses a stored .eml file with JavaMail into a list of ContentValues: one entry per attachment,
 * followed by a summary entry for the message itself. The public parseEmail opens the stream and
 * drives the private parseEmail, which reads the headers. parseContent then recurses through
 * nested multiparts, appending text and HTML bodies to two builders and passing attachment parts
 * to createAttachment. Each attachment is written under a ".tmp" folder in Downloads and
 * registered with LocalFileIndexer. All results accumulate in instance fields that nothing resets,
 * so repeated calls on one instance add to the same list.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.util;

import android.content.ContentValues;
import android.text.TextUtils;

import com.sun.mail.util.BASE64DecoderStream;
import com.sun.mail.util.QPDecoderStream;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemLocations;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemOperations;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.fileindexer.LocalFileIndexer;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

import javax.activation.MimetypesFileTypeMap;
import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;

import timber.log.Timber;

public class EMLParser {

    /**
     * Selects how createAttachment turns a part's content into a stream.
     */
    private static final int BASE64_ENCODE = 0;
    private static final int QPD_ENCODE = 1;
    private static final int NO_ENCODE = 2;

    /**
     * Bodies of every text/plain and text/html part in traversal order, joined with no separator.
     */
    private StringBuilder finalContent = new StringBuilder();
    private StringBuilder finalContentHtml = new StringBuilder();

    private Date mDate;
    private Address[] mFrom;
    private String mSubject;
    private ContentValues mEmailContactValues = new ContentValues();

    /**
     * Returns mEmailInfo, holding the attachment entries first and the summary entry last. For
     * example, a message with two attachments yields three entries, and the summary has
     * AttachmentsCount 2.
     */
    public ArrayList<ContentValues> parseEmail(String filePath, boolean fromPreview) throws FileNotFoundException{

        InputStream bufferedInputStream = null;

        // The preview path reads the raw file with an 8 KB buffer and throws FileNotFoundException
        // if it can't be opened. Otherwise FileSystemOperations.readFile supplies the stream.
        if(fromPreview){
            FileInputStream fileInputStream = new FileInputStream(new File(filePath));
            bufferedInputStream = new BufferedInputStream(fileInputStream, 8192);
        }
        else{
            bufferedInputStream =  FileSystemOperations.readFile(new File(filePath));
        }

        // A null stream skips parsing, but a summary entry with emlFile=true is still appended.
        if (bufferedInputStream != null) {
            try {
                parseEmail(bufferedInputStream);
            } finally {
                try {
                    bufferedInputStream.close();
                } catch (IOException e) {
                    Timber.d(e.getMessage());
                }
            }
        }

        // Must run after parsing, so that the attachment count reflects the entries parseContent
        // added.
        setContentValues(mSubject, mFrom, mDate, finalContent.toString(), finalContentHtml.toString());

        mEmailInfo.add(mEmailContactValues);

        return this.mEmailInfo;
    }

    /**
     * Any failure while reading the headers or content is printed and leaves content null.
     * parseContent then does nothing, and only the header fields already read reach the summary.
     */
    private void parseEmail(InputStream emlStream) {
        Object content = null;
        try {
            Properties prop = new Properties();
            prop.setProperty("mail.smtp.host", "host");
            Session mailSession = Session.getDefaultInstance( prop );

            MimeMessage message = new MimeMessage(mailSession, emlStream);
            mSubject = message.getSubject();
            mFrom = message.getFrom();
            mDate = message.getSentDate();

            content = message.getContent();

        } catch (Exception e) {
            e.printStackTrace();
        }

        parseContent(content);
    }

    /**
     * Only multipart content is examined. A single-part message, whose content is not a Multipart,
     * contributes no body text.
     */
    private void parseContent(Object content) {

        if (content instanceof Multipart) {
            Multipart multi = (Multipart)content;
            try {
                int count = multi.getCount();
                for (int j = 0; j < count; j++) {
                    MimeBodyPart bodyPart = (MimeBodyPart) multi.getBodyPart(j);
                    if (bodyPart.getContent() instanceof Multipart) {
                        parseContent(bodyPart.getContent());
                    } else {
                        try {
                            // Only the exact lower-case disposition "attachment" counts. Inline or
                            // undisposed parts fall through to the body branches below.
                            if (TextUtils.equals(bodyPart.getDisposition(), "attachment")) {

                                if( bodyPart.isMimeType("text/html")){
                                    ContentValues contentValues = createAttachment(bodyPart);
                                    // HTML attachments get their Type forced to text/html,
                                    // overriding the extension-based type set in createAttachment.
                                    contentValues.put("Type","text/html");

                                    mEmailInfo.add(contentValues);
                                }
                                else if(bodyPart.getContent() instanceof BASE64DecoderStream){

                                    Timber.d("Name: " + bodyPart.getFileName() + " is a BASE64DecoderStream");

                                    ContentValues contentValues = decryptBase64AndCreateAttachment(bodyPart);
                                    mEmailInfo.add(contentValues);
                                }
                                else if(bodyPart.getContent() instanceof QPDecoderStream){

                                    if (CompilationConfiguration.isDebugBuild()) {
                                        Timber.d("Name: " + bodyPart.getFileName() + " is a QPDecoderStream");
                                    }

                                    ContentValues contentValues = decryptQPDAndCreateAttachment(bodyPart);
                                    mEmailInfo.add(contentValues);
                                }
                                else{

                                    Timber.d("Name: " + bodyPart.getFileName() + " is not encrypted");
                                    ContentValues contentValues = createAttachment(bodyPart);
                                    mEmailInfo.add(contentValues);
                                }

                            }
                            else if (bodyPart.isMimeType("text/plain")) {
                                // Plain text parts are appended directly, so several parts run
                                // together without a separator.
                                finalContent.append((String) bodyPart.getContent());
                            }
                            else if (bodyPart.isMimeType("text/html")) {
                                finalContentHtml.append((String) bodyPart.getContent());
                            }
                            else {
                                Timber.d("Found text but not text/plain");
                            }
                        }catch(Exception e){
                            Timber.d(e.getMessage());
                        }
                    }
                }
            } catch (Exception e) {
                Timber.d(e.getMessage());
            }
        }
    }


    /**
     * The public wrappers pick the stream handling. parseContent chooses among them by the runtime
     * type of the part's content.
     */
    public ContentValues decryptBase64AndCreateAttachment(MimeBodyPart bodyPart) throws IOException, MessagingException {
        return createAttachment(bodyPart, BASE64_ENCODE);
    }

    public ContentValues createAttachment(MimeBodyPart bodyPart) throws IOException, MessagingException {
        return createAttachment(bodyPart, NO_ENCODE);
    }

    public ContentValues decryptQPDAndCreateAttachment(MimeBodyPart bodyPart) throws IOException, MessagingException {
        return createAttachment(bodyPart, QPD_ENCODE);
    }

    /**
     * Writes the decoded content to "<name>un" as is, measures it, moves it to "<name>" with
     * MODE_AUTO and indexes it with the measured size. It returns Name, Size and Type. If writing
     * or moving fails, the error is only logged and a possibly empty ContentValues is still
     * returned.
     */
    private ContentValues createAttachment(MimeBodyPart bodyPart, int encode) throws IOException, MessagingException {

        ContentValues contentValues = new ContentValues();
        String filePath = FileSystemLocations.getInternalStoragePath(FileSystemLocations.InternalStoragePath.Downloads) + File.separator + ".tmp";
        MimetypesFileTypeMap mimetypesFileTypeMap =  new MimetypesFileTypeMap();
        InputStream is = null;

        switch(encode)
        {
            case BASE64_ENCODE:
                is = (BASE64DecoderStream) bodyPart.getContent();
                break;
            case QPD_ENCODE:
                is = new BufferedInputStream((InputStream) bodyPart.getContent());
                break;
            // Stream content is copied as is. Otherwise the content must be a String, and it is
            // re-encoded as UTF-8 bytes. Any other type throws ClassCastException, which the
            // caller's per-part catch absorbs.
            case NO_ENCODE:
                Object c = bodyPart.getContent();
                if (c instanceof InputStream) {
                    is = (InputStream) c;
                    break;
                }
                String s = (String) c;
                is = new ByteArrayInputStream(s.getBytes("UTF-8"));
                break;
        }

        // Both target files sit in the ".tmp" folder beneath Downloads, named after the part's
        // declared file name.
        File fileUN = new File(filePath + File.separator + bodyPart.getFileName() + "un");
        File file = new File(filePath + File.separator + bodyPart.getFileName());
        File tmpFolder = new File(filePath);
        // A name such as "../x" would resolve outside ".tmp". Throwing here lets the caller's
        // per-part catch skip that attachment.
        if (!isInsideFolder(tmpFolder, fileUN) || !isInsideFolder(tmpFolder, file)) {
            throw new IOException("Attachment file name is outside the attachment folder: " + bodyPart.getFileName());
        }

        // Creates ".tmp" on first use. createNewFile's result is ignored, so an existing file of
        // that name is reused.
        fileUN.getParentFile().mkdirs();
        fileUN.createNewFile();

        try {
            FileSystemOperations.moveFile(is, fileUN, FileSystemOperations.MODE_AS_IS);
            // The size is taken before the second move, so Size and the index record the decoded
            // content's length.
            long plainTextSize = fileUN.length();

            Timber.d("original file size: " + plainTextSize);
            FileSystemOperations.moveFile(fileUN, file, FileSystemOperations.MODE_AUTO);
            LocalFileIndexer.getInstance().saveFile(file.getPath(), plainTextSize);

            contentValues.put("Name",file.getName());
            contentValues.put("Size",plainTextSize);
            // The type is looked up from the file name's extension. JavaMail's activation map
            // falls back to application/octet-stream for unknown ones.
            contentValues.put("Type",mimetypesFileTypeMap.getContentType(bodyPart.getFileName()));

            Timber.d(file.getName());
            Timber.d(mimetypesFileTypeMap.getContentType(bodyPart.getFileName()));


        } catch (Exception e) {
            Timber.d(e.getMessage());
        }

        return contentValues;

    }

    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String folderPath = folder.getCanonicalPath();
        if (!folderPath.endsWith(File.separator)) {
            folderPath = folderPath + File.separator;
        }
        return file.getCanonicalPath().startsWith(folderPath);
    }

    /**
     * Optional keys are added only when their value is non-empty, so consumers must treat a
     * missing key as absent. emlFile is always set to true.
     */
    private void setContentValues(String subject, Address[] from, Date date, String bodyText, String bodyHtml) {

        mEmailContactValues.put("emlFile", true);

        if( !TextUtils.isEmpty(bodyText)){
            mEmailContactValues.put("_BodyText",bodyText);
        }

        if( !TextUtils.isEmpty(bodyHtml)){
            mEmailContactValues.put("_BodyHTML",bodyHtml);
        }

        if ((!TextUtils.isEmpty(subject))) {
            mEmailContactValues.put("Subject",subject);
        }

        if ((from != null && from.length > 0)) {
            // Only the first From address is kept.
            mEmailContactValues.put("_From",from[0].toString());
        }

        if (date != null) {
            // Epoch milliseconds, as the details page parses and formats DateReceived itself.
            mEmailContactValues.put("DateReceived",String.valueOf(date.getTime()));
        }

        // Counts every entry added so far, including HTML attachments. With no attachments,
        // HasAttachment and AttachmentsCount are left out rather than set to 0.
        if (mEmailInfo.size() > 0) {
            mEmailContactValues.put("HasAttachment", 1);
            mEmailContactValues.put("AttachmentsCount",mEmailInfo.size());
        }
    }

    private ArrayList<ContentValues> mEmailInfo = new ArrayList<ContentValues>();

    /**
     * Returns the live summary object, not a copy.
     */
    public ContentValues getEMLContentValues(){
        return mEmailContactValues;
    }

    public ArrayList<ContentValues> getEMLInfo(){
        return mEmailInfo;
    }
}
