/*
 * Models one file upload, the states it passes through, and the links that tie it to pending
 * actions waiting on it. The path constructors fix the file, its display name, a content hash used
 * as file id, its modification time and a random job id. Pause, cancel and delete only set a
 * transitional status. shouldStopUploading reports that status, and acceptStopUploadCommand turns
 * it into the final one; every status change is reported to the bound manager. A job can carry
 * extra jobs for other items that use the same file, and serializeJob and deserializeJob store the
 * job, extras included, as JSON text.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.services.uploader.v2;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.interpreter.ActionDependency;
import gr.selvoro.citrongo.enterprise.client.basic.core.security.HashingUtilities;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.uploader.IUploadFileJob;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemLocations;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemOperations;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.fileindexer.LocalFileIndexer;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;

import java.io.File;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Represents a file upload job. The upload can be started paused resumed or
 * canceled.
 */
public class UploadFileJobV2 implements Serializable, IUploadFileJob, ActionDependency
{

  /**
   * PAUSING, CANCELLING and DELETING become PAUSED, CANCELLED and DELETED only in
   * acceptStopUploadCommand. STARTING becomes STARTED through startedUploading.
   */
  public static final int STATUS_PAUSING = 3;
  public static final int STATUS_PAUSED = 4;
  public static final int STATUS_CANCELLING = 6;
  public static final int STATUS_CANCELLED = 7;
  public static final int STATUS_STARTING = 1;
  public static final int STATUS_NOT_STARTED = 0;
  public static final int STATUS_STARTED = 2;
  public static final int STATUS_FINISHED = 5;
  public static final int STATUS_ERROR = 8;
  public static final int STATUS_DELETING = 9;
  public static final int STATUS_DELETED = 10;
  /**
   * A path may carry this marker followed by further text; only the part before it is used for the
   * file name. For example "/docs/report.pdf" plus the marker plus "x1" gives the name
   * "report.pdf".
   */
  public static final String FILE_UUID_SEPARATOR = "^^$$1234^^";
  // member vars
  private static final long serialVersionUID = 1L;
  private String _filePath;
  private String _fileName;

  private int _uploadStatus;
  private int _uploadedPercent;
  private long _fileSize;

  /**
   * Receives status and progress notifications. It stays null until setManager is called, and
   * while it is null, changes are only stored on the job.
   */
  private UploadFileManagerV2 _manager;

  private File _fileToUpload;
  /**
   * Content hash taken once at construction; the dependency manager writes it into pending request
   * data as the binary value.
   */
  private String _fileId;
  /**
   * Milliseconds from File.lastModified, which is 0 when the file does not exist.
   */
  private long _lastModificationDate;
  /**
   * Random UUID; this is the id registered in and removed from the dependency manager's lists.
   */
  private String _jobId;
  /**
   * Pending action item this upload feeds; null or empty means the job is not a dependency.
   */
  private String _dependentItemId;
  /**
   * Jobs for other pending items that use the same file; when this job finishes, the dependency
   * manager patches their items too.
   */
  private List<IUploadFileJob> _otherJobsOnThisFile;
  private String _datasourceId;
  /**
   * Set only by the three-argument constructor and not written by serializeJob.
   */
  private String _appid;

  /**
   * Builds an empty job for deserializeJob to fill. The file handle, file id and data source id
   * stay null until then, and the random job id is overwritten by the stored one.
   */
  public UploadFileJobV2()
  {
    this._filePath = "";
    this._fileName = "";

    this._uploadStatus = STATUS_NOT_STARTED;
    this._uploadedPercent = 0;
    this._fileSize = 0;
    this._manager = null;
    this._fileToUpload = null;
    this._fileId = null;
    this._lastModificationDate = 0;

    this._jobId = UUID.randomUUID().toString();
    this._otherJobsOnThisFile = new ArrayList<IUploadFileJob>();
  }

  public UploadFileJobV2(String filePath, long fileSize)
  {
    this._filePath = filePath;

    // When the marker is present, the name is taken from the text before it.
    if (StringUtils.containsIgnoreCase(this._filePath,
        FILE_UUID_SEPARATOR)) {
      this._fileName =
          FilenameUtils.getName(StringUtils.substringBefore(
              this._filePath, FILE_UUID_SEPARATOR));

    }
    else {
      this._fileName = FilenameUtils.getName(this._filePath);
    }

    this._uploadStatus = STATUS_NOT_STARTED;
    this._uploadedPercent = 0;
    this._fileSize = fileSize;
    this._manager = null;
    this._fileToUpload = new File(this._filePath);
    // The hash is computed here only, so later changes to the file do not change the file id.
    this._fileId = HashingUtilities.hashFileContents(_fileToUpload);
    this._lastModificationDate = this._fileToUpload.lastModified();

    this._jobId = UUID.randomUUID().toString();
    this._otherJobsOnThisFile = new ArrayList<IUploadFileJob>();
  }

  public UploadFileJobV2(String filePath, long fileSize, String appId)
  {
    // Same as the two-argument form, plus the app id that getAppId returns.
    this(filePath, fileSize);
    this._appid = appId;
  }

  /**
   * Binds the job to an upload manager that is notified about status and
   * progress changes during uploading.
   *
   * @param manager an upload file manager
   */
  public void setManager(UploadFileManagerV2 manager)
  {
    this._manager = manager;
  }

  @Override
  public String getAppId()
  {
    return this._appid;
  }

  /**
   * Pause uploading the file.
   */
  @Override
  public void pause()
  {

    // Only requests the pause; the status becomes PAUSED when acceptStopUploadCommand runs.
    this.updateJobStatus(STATUS_PAUSING);

  }

  /**
   * Resume uploading the file.
   */
  @Override
  public void resume()
  {

    // Sets STARTING, which isInWaiting reports and isActive counts.
    this.updateJobStatus(STATUS_STARTING);

  }

  /**
   * Cancel an upload.
   */
  @Override
  public void cancel()
  {

    // Only requests the cancel; the status becomes CANCELLED in acceptStopUploadCommand.
    this.updateJobStatus(STATUS_CANCELLING);

  }

  @Override
  public void reQueue()
  {
    // Returns the job to NOT_STARTED, which isInQueue reports.
    this.updateJobStatus(STATUS_NOT_STARTED);

  }

  @Override
  public void delete()
  {
    // Only requests deletion; the status becomes DELETED in acceptStopUploadCommand.
    this.updateJobStatus(STATUS_DELETING);
  }

  @Override
  public void startedUploading()
  {
    this.updateJobStatus(STATUS_STARTED);
  }

  @Override
  public boolean isPaused()
  {
    return (this._uploadStatus == STATUS_PAUSED);
  }

  @Override
  public boolean isPausing()
  {
    return (this._uploadStatus == STATUS_PAUSING);
  }

  @Override
  public boolean isCancelled()
  {

    return (this._uploadStatus == STATUS_CANCELLED);

  }

  @Override
  public boolean isCancelling()
  {

    return (this._uploadStatus == STATUS_CANCELLING);

  }

  @Override
  public boolean isCompleted()
  {

    return (this._uploadStatus == STATUS_FINISHED);

  }

  @Override
  public boolean isFailed()
  {

    return (this._uploadStatus == STATUS_ERROR);

  }

  @Override
  public boolean isInProgress()
  {
    return (this._uploadStatus == STATUS_STARTED);
  }

  @Override
  public boolean isInWaiting()
  {
    return (this._uploadStatus == STATUS_STARTING);
  }

  @Override
  public boolean isDeleting()
  {
    return (this._uploadStatus == STATUS_DELETING);
  }

  @Override
  public boolean isDeleted()
  {
    return (this._uploadStatus == STATUS_DELETED);
  }

  @Override
  public boolean isInQueue()
  {
    return (this._uploadStatus == STATUS_NOT_STARTED);
  }

  @Override
  public boolean isActive()
  {
    // DELETING is not counted as active, although shouldStopUploading does report it.
    return (this.isPausing() == true || this.isCancelling() == true
        || this.isInProgress() || this.isInWaiting());
  }

  @Override
  public String getFilePath()
  {
    return this._filePath;
  }

  @Override
  public boolean shouldStopUploading()
  {
    return (this._uploadStatus == STATUS_PAUSING
        || this._uploadStatus == STATUS_CANCELLING || this._uploadStatus == STATUS_DELETING);
  }

  @Override
  public void acceptStopUploadCommand()
  {

    // Moves each transitional stop state to its final one. Any other status is left as it is, but
    // the manager is still told the command was accepted.
    if (this._uploadStatus == STATUS_PAUSING) {

      this.updateJobStatus(STATUS_PAUSED);

    }
    else if (this._uploadStatus == STATUS_CANCELLING) {

      this.updateJobStatus(STATUS_CANCELLED);

    }
    else if (this._uploadStatus == STATUS_DELETING) {

      this.updateJobStatus(STATUS_DELETED);

    }

    if (this._manager != null) {

      this._manager.cancelCommandAccepted(this);

    }
  }

  @Override
  public void setProgress(int percentuploaded)
  {
    // The value is stored as given, with no range check, and published at once.
    this._uploadedPercent = percentuploaded;
    if (this._manager != null) {

      this._manager.publishProgress(this);

    }
  }

  @Override
  public int getProgress()
  {

    return this._uploadedPercent;

  }

  @Override
  public void markAsCompleted()
  {

    this.updateJobStatus(STATUS_FINISHED);

  }

  @Override
  public void markAsFailed()
  {

    this.updateJobStatus(STATUS_ERROR);

  }

  public int getUploadStatus()
  {

    return this._uploadStatus;

  }

  public String getUploadStatusName()
  {

    String statusString = "";

    // Codes outside the listed constants give an empty string.
    switch (this._uploadStatus) {

      case STATUS_NOT_STARTED:

        statusString = "NOT_STARTED";

        break;

      case STATUS_PAUSED:

        statusString = "PAUSED";

        break;

      case STATUS_STARTED:

        statusString = "STARTED";

        break;

      case STATUS_FINISHED:

        statusString = "FINISHED";

        break;

      case STATUS_PAUSING:

        statusString = "PAUSING";

        break;

      case STATUS_CANCELLING:

        statusString = "CANCELLING";

        break;

      case STATUS_CANCELLED:

        statusString = "CANCELLED";

        break;

      case STATUS_STARTING:

        statusString = "STARTING";

        break;

      case STATUS_DELETING:

        statusString = "DELETING";

        break;

      case STATUS_DELETED:

        statusString = "DELETED";

        break;

      case STATUS_ERROR:

        statusString = "ERROR";

        break;

    }

    return statusString;

  }

  /**
   * Call to change the job status and notify anyone that is interested about
   * it
   */
  private void updateJobStatus(int status)
  {

    // update the status
    this._uploadStatus = status;

    // tell the manager to update the job
    if (this._manager != null) {

      // The manager is first told to update the job and then to publish progress; both calls are
      // skipped while no manager is bound.
      this._manager.updateJobStatus(this);

    }

    // instruct the manager to publish the change to the progress UI
    if (this._manager != null) {

      this._manager.publishProgress(this);

    }

  }

  @Override
  public void setFileSize(long fileLength)
  {
    this._fileSize = fileLength;
  }

  @Override
  public long getFileSize()
  {
    return this._fileSize;
  }

  @Override
  public String getFileName()
  {
    return this._fileName;
  }

  @Override
  public String getFileId()
  {
    return this._fileId;
  }

  @Override
  public String getJobId()
  {
    return this._jobId;
  }

  @Override
  public void setDependentItemId(String id)
  {
    this._dependentItemId = id;
  }

  @Override
  public String getDependentItemId()
  {
    return this._dependentItemId;
  }

  @Override
  public void addExtraJob(IUploadFileJob job)
  {
    this._otherJobsOnThisFile.add(job);
  }

  @Override
  public String getLastModificationDate()
  {
    // Returns the decimal string of the milliseconds, which the dependency manager appends after
    // "{dt}".
    return String.valueOf(this._lastModificationDate);
  }

  @Override
  public boolean isDependency()
  {
    return (this._dependentItemId != null && this._dependentItemId.length() > 0);
  }

  @Override
  public boolean isDependencyInMultipleItems()
  {
    return (this._otherJobsOnThisFile != null && this._otherJobsOnThisFile
        .size() > 0);
  }

  @Override
  public List<IUploadFileJob> getExtraJobs()
  {
    // Returns the live list, so additions through it change this job.
    return this._otherJobsOnThisFile;
  }

  @Override
  public void setDataSourceId(String datasourceid)
  {
    this._datasourceId = datasourceid;
  }

  @Override
  public String getDataSourceId()
  {
    return this._datasourceId;
  }

  public String serializeJob()
  {
    String serializedJob = "";
    try {
      JSONObject jobjson = new JSONObject();
      // The file name is not written because deserializeJob derives it from the path; the manager
      // and app id are not written either.
      jobjson.put("jobid", this._jobId);
      jobjson.put("filepath", this._filePath);
      jobjson.put("filesize", this._fileSize);
      jobjson.put("fileid", this._fileId);
      jobjson.put("lastmodified", this._lastModificationDate);
      jobjson.put("uploadstatus", this._uploadStatus);
      jobjson.put("uploadpercent", this._uploadedPercent);

      // Dependent item and data source ids are written only when non-empty, so an empty string
      // reads back as null.
      if (this._dependentItemId != null
          && this._dependentItemId.length() > 0) {
        jobjson.put("dependentitemid", this._dependentItemId);
      }

      if (this._datasourceId != null && this._datasourceId.length() > 0) {
        jobjson.put("datasourceid", this._datasourceId);
      }

      if (this._otherJobsOnThisFile != null
          && this._otherJobsOnThisFile.size() > 0) {
        // Each extra job is serialized to its own JSON text and followed by the "^^$$^^"
        // delimiter, and the whole concatenation is stored as one string field.
        StringBuilder extrajobs = new StringBuilder();
        for (IUploadFileJob job : this._otherJobsOnThisFile) {
          extrajobs.append(((UploadFileJobV2) job).serializeJob());
          extrajobs.append("^^$$^^");
        }
        jobjson.put("extrajobs", extrajobs.toString());

      }

      serializedJob = jobjson.toString();
    }
    catch (Exception ex) {
      Timber.d("Pending upload v2 ("
          + Thread.currentThread().getId()
          + "): UploadFileJob - serializeJob : " + ex.getMessage());
    }
    // Returns an empty string when building the JSON fails.
    return serializedJob;
  }

  public void deserializeJob(String serializedJob)
  {
    try {
      JSONObject jobjson = new JSONObject(serializedJob);
      // optString with a null fallback leaves these fields null when the keys are absent.
      this._dependentItemId =
          jobjson.optString("dependentitemid", null);
      this._datasourceId = jobjson.optString("datasourceid", null);

      // The typed getters throw when a key is missing. The catch then logs, leaving the two
      // optional ids already set and the fields not yet read at their previous values.
      this._jobId = jobjson.getString("jobid");
      this._filePath = jobjson.getString("filepath");
      this._fileSize = jobjson.getLong("filesize");
      this._fileId = jobjson.getString("fileid");
      this._lastModificationDate = jobjson.getLong("lastmodified");
      this._uploadStatus = jobjson.getInt("uploadstatus");
      this._uploadedPercent = jobjson.getInt("uploadpercent");
      String extrajobs = jobjson.optString("extrajobs", null);
      if (extrajobs != null) {
        // Splits on the same delimiter serializeJob writes.
        String[] extraJobParts =
            StringUtils.split(extrajobs, "^^$$^^");
        if (extraJobParts != null && extraJobParts.length > 0) {

          for (String extraJobData : extraJobParts) {
            // Empty parts are skipped. Each extra is rebuilt as a new job and appended to the
            // current list rather than replacing it.
            if (extraJobData != null && extraJobData.length() > 0) {
              UploadFileJobV2 extraJob = new UploadFileJobV2();
              extraJob.deserializeJob(extraJobData);
              this._otherJobsOnThisFile.add(extraJob);
            }
          }
        }
      }

      // The file handle and name are rebuilt from the stored path, while the file id and date come
      // from the JSON, not from the file.
      this._fileToUpload = new File(this._filePath);

      if (StringUtils.containsIgnoreCase(this._filePath,
          FILE_UUID_SEPARATOR)) {
        this._fileName =
            FilenameUtils.getName(StringUtils.substringBefore(
                this._filePath, FILE_UUID_SEPARATOR));

      }
      else {
        this._fileName = FilenameUtils.getName(this._filePath);
      }
    }
    catch (Exception ex) {
      Timber.d("Pending upload v2 ("
          + Thread.currentThread().getId()
          + "): UploadFileJob - deserializeJob : " + ex.getMessage());
    }

  }

  @Override
  public void removeFileIfRequired()
  {
    if (this._fileToUpload != null) {
      // Deletes the file only when its absolute path lies under the secure attachments folder,
      // then drops it from the local file index; files elsewhere are kept.
      if (this._fileToUpload
          .getAbsolutePath()
          .startsWith(
              FileSystemLocations
                  .getSmartOfficeSecureFolderForAttachments())) {
        this._fileToUpload.delete();
        LocalFileIndexer.getInstance().deleteFile(
            this._fileToUpload.getAbsolutePath());
      }
    }
  }

  @Override
  public InputStream getInputStream()
  {
    // Reads from the file handle set by the path constructor or by deserializeJob.
    return FileSystemOperations.readFile(this._fileToUpload);
  }

  @Override
  public void processDependecy() {

  }

  @Override
  public boolean isDependencyCompleted() {
    return false;
  }
}
