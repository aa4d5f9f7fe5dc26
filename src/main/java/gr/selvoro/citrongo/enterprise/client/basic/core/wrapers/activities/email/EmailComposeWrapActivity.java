/*
 * Opens the e-mail compose page in its own activity, optionally with one file already attached.
 * onCreate copies that file into the secure attachments folder, encrypting it unless the caller
 * marks it as already encrypted. It then indexes the copy with LocalFileIndexer and shows it as an
 * attachment. onActivityResult routes results from child activities into the page: attachment
 * lists, and picked To, CC and BCC contacts. It also passes completion or cancellation on to this
 * activity's caller. The copy held in secureFile is deleted, with its index entry, when the mail
 * is discarded or a backpressed result arrives.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.wrapers.activities.email;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.email.EmailComposePage;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemLocations;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemOperations;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.fileindexer.LocalFileIndexer;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;
import gr.selvoro.citrongo.enterprise.client.basic.core.wrapers.activities.NativePageWrapperActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import timber.log.Timber;

public class EmailComposeWrapActivity extends NativePageWrapperActivity implements EmailComposePage.EmailComposeEvents {

    /**
     * Request codes that onActivityResult matches on.
     */
    public static final int FILE_FOR_ATTACHMENT_SELECTED = 2;
    public static final int CONTACT_FOR_REQUIRED_USER_SELECTED = 3;
    public static final int CONTACT_FOR_CC_USER_SELECTED = 4;
    public static final int CONTACT_FOR_BCC_USER_SELECTED = 5;

    /**
     * The copy of the passed-in file inside the secure attachments folder; null when no file name
     * was given or the copy step wasn't reached.
     */
    private File secureFile;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        EmailComposePage _emailComposePage = ((EmailComposePage) _nativePage);
        // The switch is on requestCode, so the RESULT_OK and RESULT_CANCELED branches match
        // request codes equal to those values (-1 and 0), whatever the result code.
        switch (requestCode) {
            case Activity.RESULT_OK:
                setResult(RESULT_OK, data);
                finish();
                break;

            case Activity.RESULT_CANCELED:
                boolean backPressed = false;
                // backPressed can become true only when the extra is present and the secure copy
                // still exists. In that case the copy and its index entry are deleted whatever the
                // extra's value, and a true value keeps this activity open instead of cancelling
                // it.
                if(data != null && data.hasExtra("backpressed")) {
                    if(secureFile != null && secureFile.exists()) {
                        backPressed = data.getBooleanExtra("backpressed", false);
                        secureFile.delete();
                        LocalFileIndexer.getInstance().deleteFile(secureFile.getAbsolutePath());
                    }
                }
                if(!backPressed){
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }
                break;

            case FILE_FOR_ATTACHMENT_SELECTED:
                // The three lists are parallel: the i-th id, name and size describe one file.
                if (resultCode != Activity.RESULT_CANCELED && data.hasExtra("fileids") && data.hasExtra("filenames") && data.hasExtra("filesizes")) {
                    List<String> fileids = (ArrayList<String>) data.getSerializableExtra("fileids");
                    List<String> filenames = (ArrayList<String>) data.getSerializableExtra("filenames");
                    List<String> filesizes = (ArrayList<String>) data.getSerializableExtra("filesizes");
                    int i = 0;
                    for (String id : fileids) {
                        String fileId = id;
                        String fileName = filenames.get(i);
                        String filesize = filesizes.get(i);
                        // Entries with any null or empty field are skipped while i still advances,
                        // which keeps the lists aligned; ids [a, ""] with names [x, y] and sizes
                        // [1, 2] attach only x.
                        if (fileId != null && fileId.length() > 0 && fileName != null && fileName.length() > 0 && filesize != null && filesize.length() > 0) {
                            _emailComposePage.setAttachmentInfo(fileName, filesize, fileId);
                        }
                        i++;
                    }
                }
                break;
            case CONTACT_FOR_REQUIRED_USER_SELECTED:
                if (data != null && data.hasExtra("contact")) {
                    // contact is one string, such as the "Name <address>" form that
                    // ContactMainPageWrapActivity returns.
                    _emailComposePage.setEmailAddressTo(data.getExtras().getString("contact"));
                }
                break;

            case CONTACT_FOR_CC_USER_SELECTED:
                if (data != null && data.hasExtra("contact")) {
                    _emailComposePage.setEmailAddressCC(data.getExtras().getString("contact"));
                }
                break;

            case CONTACT_FOR_BCC_USER_SELECTED:
                if (data != null && data.hasExtra("contact")) {
                    _emailComposePage.setEmailAddressBCC(data.getExtras().getString("contact"));
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GlobalApplicationContext.addCurrentActivityToStack(this);

        Bundle extras = getIntent().getExtras();

        String emailTo = extras.getString("emailTo");
        // Strips the mailto: scheme so the page receives a bare address.
        if (emailTo != null && emailTo.contains("mailto:")) {
            emailTo = StringUtils.removeStart(emailTo, "mailto:");
        }

        _nativePage = new EmailComposePage("emailCompose", false, EmailComposePage.ComposeMode.New, emailTo);
        _nativePage.setIsUsedInActivityWrapper(true);
        _nativePage.setWrapperActivityInstance(this);
        ((EmailComposePage) _nativePage).setWrapActivityEventHandler(this);

        Intent intent = getIntent();
        String fileName = intent.getStringExtra("filename");
        // The random UUID suffix gives every launch a distinct file name, so attaching the same
        // file again doesn't overwrite an earlier copy.
        String tempFileName = fileName + "^^" + "$$1234" +  "^^" + UUID.randomUUID().toString();
        String fileId = intent.getStringExtra("fileId");
        Bundle bundle = getIntent().getExtras();
        // Missing extras read as false and 0, so by default the file is treated as unencrypted.
        Boolean isAttachmentEncrypted = bundle.getBoolean("IS_ATTACH_ENCRY");
        Long encryptedFileSize = bundle.getLong("FILE_SIZE");
        // OK is the default result; within onCreate only the catch below changes it to cancelled.
        setResult(Activity.RESULT_OK);
        try {
            if (fileName != null) {
                File attachmentsDir = new File(FileSystemLocations.getSmartOfficeSecureFolderForAttachments(), ".").getCanonicalFile();
                File targetFile = new File(FileSystemLocations.getSmartOfficeSecureFolderForAttachments(), tempFileName);
                // Comparing canonical paths rejects names that resolve outside the folder. A
                // filename of ../../x climbs above it, the check throws, and the catch cancels and
                // finishes.
                if (!targetFile.getCanonicalPath().startsWith(attachmentsDir.getPath() + File.separator)) {
                    throw new IOException("attachment file name is outside of the attachments folder");
                }
                secureFile = targetFile;
                File inputFile = new File(fileId);
                String enc_fileSize = null;
                String enc_fileId = null;
                // An unencrypted source is encrypted while copying; the page gets the encrypted
                // copy's length, while the index stores the source's own length. An already
                // encrypted source is copied as is, and FILE_SIZE is used for both.
                if (!isAttachmentEncrypted) {
                    FileSystemOperations.copyFile(inputFile, secureFile, FileSystemOperations.MODE_ENCRYPT);
                    enc_fileSize = Long.toString(secureFile.length());
                    enc_fileId = secureFile.getAbsolutePath();
                    LocalFileIndexer.getInstance().saveFile(enc_fileId, inputFile.length());
                } else {
                    FileSystemOperations.copyFile(inputFile, secureFile, FileSystemOperations.MODE_AS_IS);
                    enc_fileSize = Long.toString(encryptedFileSize);
                    enc_fileId = secureFile.getAbsolutePath();
                    LocalFileIndexer.getInstance().saveFile(enc_fileId, encryptedFileSize);
                }

                // In both branches the page's view is created before any attachment is set on it.
                EmailComposePage _emailComposePage = ((EmailComposePage) _nativePage);
                _emailComposePage.createView(this, null, VirtualMachine.getVMExecutionContext());
                _emailComposePage.setAttachmentInfo(fileName, enc_fileSize, enc_fileId);
            } else {
                EmailComposePage _emailComposePage = ((EmailComposePage) _nativePage);
                _emailComposePage.createView(this, null, VirtualMachine.getVMExecutionContext());
            }
        } catch (Exception e) {
            Timber.w("cannot create the view for the activity");
            setResult(Activity.RESULT_CANCELED);
            finish();
            return;
        }

        setContentView(_nativePage.getView());
    }
    @Override
    public void onEmailDiscarded() {
        if(secureFile != null && secureFile.exists()) {
            secureFile.delete();
            LocalFileIndexer.getInstance().deleteFile(secureFile.getAbsolutePath());
        }
    }
}
