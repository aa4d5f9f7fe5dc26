/*
 * Holds the state of one file upload and moves it through the UploadStatus lifecycle, reporting
 * each status change and each progress update to an optional UploadFileManager. Stop requests
 * (pause, cancel, delete) set a transitional status. The uploader sees that status through
 * shouldStopUploading and settles it with acceptStopUploadCommand, which then notifies the
 * manager. The job also records the pending item and data source id it feeds, plus extra jobs for
 * the same file, which PendingItemDependencyManager walks when the upload finishes. Jobs
 * round-trip through a JSON string, with extra jobs nested as serialized strings.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.services.uploader;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.interpreter.ActionDependency;
import gr.selvoro.citrongo.enterprise.client.basic.core.security.HashingUtilities;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemLocations;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemOperations;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.fileindexer.LocalFileIndexer;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONObject;

import timber.log.Timber;

public class UploadFileJob implements ActionDependency, IUploadFileJob {
    /**
     * Marks a suffix appended to a file path. The part before it gives the file name shown for the
     * upload, while the full path is still the file that is read.
     */
    public static final String FILE_UUID_SEPARATOR = "^^$$1234^^";
    private String _filePath;
    private String _fileName;
    /**
     * The current lifecycle state. Every is* check reads it, and it is written only through
     * updateJobStatus or deserializeJob.
     */
    private UploadStatus _uploadStatus;
    /**
     * The percentage last passed to setProgress; no range check is applied.
     */
    private int _uploadedPercent;
    private long _fileSize;
    /**
     * Null until setManager is called; every notification is skipped while it is null.
     */
    private UploadFileManager _manager;
    private File _fileToUpload;
    private String _fileId;
    private long _lastModificationDate;
    private String _jobId;
    private String _dependentItemId;
    /**
     * Other jobs uploading the same file for different pending items; a non-empty list makes
     * isDependencyInMultipleItems true.
     */
    private List<IUploadFileJob> _otherJobsOnThisFile;
    private String _datasourceId;
    private String _appid;

    /**
     * A blank job for deserializeJob to fill. It gets a fresh random job id and an empty extra-job
     * list, so that deserialization can append to the list.
     */
    public UploadFileJob() {
        _filePath = "";
        _fileName = "";
        _uploadStatus = UploadStatus.NOT_STARTED;
        _uploadedPercent = 0;
        _fileSize = 0;
        _manager = null;
        _fileToUpload = null;
        _fileId = null;
        _lastModificationDate = 0;
        _jobId = UUID.randomUUID().toString();
        _otherJobsOnThisFile = new ArrayList<IUploadFileJob>();

    }


    /**
     * The file id comes from HashingUtilities.hashFileContents and the modified time from
     * File.lastModified (0 if the file is missing), both taken at construction. The size is the
     * caller's value, not read from the file.
     */
    public UploadFileJob(String filePath, long fileSize) {
        _filePath = filePath;
        // Example: for /a/b/report.pdf followed by the separator and a suffix, the name becomes
        // report.pdf.
        if(StringUtils.containsIgnoreCase(_filePath,FILE_UUID_SEPARATOR)){
            _fileName = FilenameUtils.getName(StringUtils.substringBefore(_filePath,FILE_UUID_SEPARATOR));
        }
        else{
            _fileName = FilenameUtils.getName(_filePath);
        }
        _uploadStatus = UploadStatus.NOT_STARTED;
        _uploadedPercent = 0;
        _fileSize = fileSize;
        _manager = null;
        _fileToUpload = new File(_filePath);
        _fileId = HashingUtilities.hashFileContents(_fileToUpload);
        _lastModificationDate = _fileToUpload.lastModified();
        _jobId = UUID.randomUUID().toString();
        _otherJobsOnThisFile = new ArrayList<IUploadFileJob>();
    }

    /**
     * The app id is set only by this constructor.
     */
    public UploadFileJob(String filePath, long fileSize,String appId) {
        this(filePath,fileSize);
        _appid=appId;
    }


    public void setManager(UploadFileManager manager) {
        _manager = manager;
    }

    @Override
    public String getAppId() {
        return _appid;
    }

    /**
     * PAUSING, CANCELLING and DELETING are requests still waiting for confirmation. PAUSED,
     * CANCELLED and DELETED are set by acceptStopUploadCommand or restored by deserializeJob.
     */
    public enum UploadStatus {
        NOT_STARTED,
        STARTING,
        STARTED,
        PAUSING,
        PAUSED,
        FINISHED,
        CANCELLING,
        CANCELLED,
        ERROR,
        DELETING,
        DELETED;

    }

    @Override
    public void pause() {
        updateJobStatus(UploadStatus.PAUSING);
    }

    /**
     * Resuming goes to STARTING, the waiting state; startedUploading makes the move to STARTED.
     */
    @Override
    public void resume() {
        updateJobStatus(UploadStatus.STARTING);
    }

    @Override
    public void cancel() {
        updateJobStatus(UploadStatus.CANCELLING);
    }

    /**
     * Goes back to NOT_STARTED, the state that isInQueue reports.
     */
    @Override
    public void reQueue() {
        updateJobStatus(UploadStatus.NOT_STARTED);
    }

    @Override
    public void delete() {
        updateJobStatus(UploadStatus.DELETING);
    }

    @Override
    public void startedUploading() {
        updateJobStatus(UploadStatus.STARTED);
    }

    @Override
    public boolean isPaused() {
        return (_uploadStatus == UploadStatus.PAUSED);
    }

    @Override
    public boolean isPausing() {
        return (_uploadStatus == UploadStatus.PAUSING);
    }

    @Override
    public boolean isCancelled() {
        return (_uploadStatus == UploadStatus.CANCELLED);
    }

    @Override
    public boolean isCancelling() {
        return (_uploadStatus == UploadStatus.CANCELLING);
    }

    @Override
    public boolean isCompleted() {
        return (_uploadStatus == UploadStatus.FINISHED);
    }

    @Override
    public boolean isFailed() {
        return (_uploadStatus == UploadStatus.ERROR);
    }

    @Override
    public boolean isInProgress() {
        return (_uploadStatus == UploadStatus.STARTED);
    }

    @Override
    public boolean isInWaiting() {
        return (_uploadStatus == UploadStatus.STARTING);
    }

    @Override
    public boolean isDeleting() { return (_uploadStatus == UploadStatus.DELETING); }

    @Override
    public boolean isDeleted() {
        return (_uploadStatus == UploadStatus.DELETED);
    }

    @Override
    public boolean isInQueue() {
        return (_uploadStatus == UploadStatus.NOT_STARTED);
    }

    /**
     * True only for PAUSING, CANCELLING, STARTED and STARTING.
     */
    @Override
    public boolean isActive() {
        return (isPausing() || isCancelling() || isInProgress() || isInWaiting());
    }

    @Override
    public String getFilePath() {
        return _filePath;
    }

    /**
     * True while a pause, cancel or delete request is waiting for the uploader to confirm it.
     */
    @Override
    public boolean shouldStopUploading() {
        return (_uploadStatus == UploadStatus.PAUSING || _uploadStatus == UploadStatus.CANCELLING || _uploadStatus == UploadStatus.DELETING);
    }

    /**
     * Settles a pending stop: PAUSING becomes PAUSED, CANCELLING becomes CANCELLED, and DELETING
     * becomes DELETED. Any other state is left as it is, yet the manager is still told the command
     * was accepted.
     */
    @Override
    public void acceptStopUploadCommand() {
        if (_uploadStatus == UploadStatus.PAUSING) {
            updateJobStatus(UploadStatus.PAUSED);

        } else if (_uploadStatus == UploadStatus.CANCELLING) {
            updateJobStatus(UploadStatus.CANCELLED);
        } else if (_uploadStatus == UploadStatus.DELETING) {
            updateJobStatus(UploadStatus.DELETED);
        }

        if (_manager != null) {
            _manager.cancelCommandAccepted(this);
        }
    }

    /**
     * Publishes progress on every call, and the status stays the same.
     */
    @Override
    public void setProgress(int percentuploaded) {
        _uploadedPercent = percentuploaded;
        if (_manager != null) {
            _manager.publishProgress(this);
        }
    }

    @Override
    public int getProgress() {
        return _uploadedPercent;
    }

    @Override
    public void markAsCompleted() {
        updateJobStatus(UploadStatus.FINISHED);
    }

    @Override
    public void markAsFailed() {
        updateJobStatus(UploadStatus.ERROR);
    }

    public UploadStatus getUploadStatus() {
        return _uploadStatus;
    }

    @Override
    public void processDependecy() {
    }

    @Override
    public boolean isDependencyCompleted() {
        return false;
    }


    /**
     * Every status change goes through here, so the manager first records the new status and then
     * publishes progress. With no manager set, only the field changes.
     */
    private void updateJobStatus(UploadStatus status) {
        _uploadStatus = status;
        if (_manager != null) {
            _manager.updateJobStatus(this);
        }
        if (_manager != null) {
            _manager.publishProgress(this);
        }
    }

    @Override
    public void setFileSize(long fileLength) {
        _fileSize = fileLength;
    }

    @Override
    public long getFileSize() {
        return _fileSize;
    }

    @Override
    public String getFileName() {
        return _fileName;
    }

    @Override
    public String getFileId() {
        return _fileId;
    }

    @Override
    public String getJobId() {
        return _jobId;
    }

    @Override
    public void setDependentItemId(String itemId) {
        _dependentItemId = itemId;
    }

    @Override
    public String getDependentItemId() {
        return _dependentItemId;
    }

    @Override
    public void addExtraJob(IUploadFileJob job) {
        _otherJobsOnThisFile.add(job);
    }

    /**
     * Returned as the decimal milliseconds value, for example "0" when the file was missing at
     * construction; PendingItemDependencyManager puts it after {dt}.
     */
    @Override
    public String getLastModificationDate() {
        return String.valueOf(_lastModificationDate);
    }

    @Override
    public boolean isDependency() {
        return (_dependentItemId != null && _dependentItemId.length() > 0);
    }

    @Override
    public boolean isDependencyInMultipleItems() {
        return (_otherJobsOnThisFile != null && _otherJobsOnThisFile.size() > 0);
    }

    @Override
    public List<IUploadFileJob> getExtraJobs() {
        return _otherJobsOnThisFile;
    }

    @Override
    public void setDataSourceId(String datasourceId) {
        _datasourceId = datasourceId;
    }

    @Override
    public String getDataSourceId() {
        return _datasourceId;
    }

    /**
     * Writes the job as JSON. The dependent item id and data source id are written only when
     * non-empty. Each extra job is serialized recursively and followed by a fixed delimiter that
     * deserializeJob splits on. Any failure yields an empty string.
     */
    public String serializeJob() {
        String result;
        try {
            JSONObject job = new JSONObject();
            job.put("jobid", _jobId);
            job.put("filepath", _filePath);
            job.put("filesize", _fileSize);
            job.put("fileid", _fileId);
            job.put("lastmodified", _lastModificationDate);
            // Stored by name so that deserializeJob can rebuild it with valueOf.
            job.put("uploadstatus", _uploadStatus.name());
            job.put("uploadpercent", _uploadedPercent);
            if (_dependentItemId != null && _dependentItemId.length() > 0) {
                job.put("dependentitemid", _dependentItemId);
            }
            if (_datasourceId != null && _datasourceId.length() > 0) {
                job.put("datasourceid", _datasourceId);
            }
            if (_otherJobsOnThisFile != null && _otherJobsOnThisFile.size() > 0) {
                StringBuilder sb = new StringBuilder();
                for (IUploadFileJob extraJob : _otherJobsOnThisFile) {
                    sb.append(((UploadFileJob) extraJob).serializeJob());
                    sb.append("^^$$^^");
                }
                job.put("extrajobs", sb.toString());
            }
            result = job.toString();
        } catch (Exception ex) {
            Timber.d("UploadFileJob - serializeJob : " + ex.getMessage());
            result = "";
        }
        return result;
    }

    /**
     * Fills this job from serializeJob output, and optional keys fall back to null. A missing
     * required key or an unknown status throws inside the try: fields read so far stay set, the
     * rest keep their old values, and only a debug log is written.
     */
    public void deserializeJob(String serializedJob) {
        try {
            JSONObject serializedJobObject = new JSONObject(serializedJob);
            _dependentItemId = serializedJobObject.optString("dependentitemid", null);
            _datasourceId = serializedJobObject.optString("datasourceid", null);
            _jobId = serializedJobObject.getString("jobid");
            _filePath = serializedJobObject.getString("filepath");
            _fileSize = serializedJobObject.getLong("filesize");
            _fileId = serializedJobObject.getString("fileid");
            _lastModificationDate = serializedJobObject.getLong("lastmodified");
            _uploadStatus = UploadStatus.valueOf(serializedJobObject.getString("uploadstatus"));
            _uploadedPercent = serializedJobObject.getInt("uploadpercent");
            String extraJobs = serializedJobObject.optString("extrajobs", null);
            if (extraJobs != null) {
                // Each non-empty piece is rebuilt as a blank job and appended to the existing
                // list, so a job that already has extra jobs keeps them too.
                String extraJobInfo[] = StringUtils.split(extraJobs, "^^$$^^");
                if (extraJobInfo != null && extraJobInfo.length > 0) {
                    for (String extraJobData : extraJobInfo) {
                        if (extraJobData != null && extraJobData.length() > 0) {
                            UploadFileJob job = new UploadFileJob();
                            job.deserializeJob(extraJobData);
                            _otherJobsOnThisFile.add(job);
                        }
                    }
                }
            }
            // The file and file name are rebuilt from the path the same way the constructor does;
            // the file id is restored from the JSON rather than hashed again.
            _fileToUpload = new File(_filePath);
            if(StringUtils.containsIgnoreCase(_filePath,FILE_UUID_SEPARATOR)){
                _fileName = FilenameUtils.getName(StringUtils.substringBefore(_filePath,FILE_UUID_SEPARATOR));
            }
            else{
                _fileName = FilenameUtils.getName(_filePath);
            }
        } catch (Exception ex) {
            Timber.d("UploadFileJob - deserializeJob : " + ex.getMessage());
        }
    }

    @Override
    public void removeFileIfRequired(){
        // Deletes the file only when its absolute path starts with the secure attachments folder
        // path, and also removes it from the local file index; files elsewhere are left alone.
        if(_fileToUpload!= null && _fileToUpload.getAbsolutePath().startsWith(FileSystemLocations.getSmartOfficeSecureFolderForAttachments())) {
            _fileToUpload.delete();
            LocalFileIndexer.getInstance().deleteFile(_fileToUpload.getAbsolutePath());
        }
    }

    @Override
    public InputStream getInputStream() {
        // Reads through FileSystemOperations.readFile; _fileToUpload is null on a blank job that
        // deserializeJob never filled.
        return FileSystemOperations.readFile(_fileToUpload);
    }

}
