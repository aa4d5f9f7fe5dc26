/*
 * Contract for one file upload tracked through a status lifecycle. Calls such as pause, cancel and
 * delete request a stop; code that runs the upload checks shouldStopUploading and confirms with
 * acceptStopUploadCommand; progress and completion are reported back through the job. A job can
 * also link its uploaded file to a pending outgoing item through a dependent item id and a data
 * source id. It can carry extra jobs for the same file, so that one upload serves several items.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.services.uploader;

import java.io.InputStream;
import java.util.List;

public interface IUploadFileJob {
    void markAsCompleted();

    void markAsFailed();

    void pause();

    void resume();

    void cancel();

    void reQueue();

    void delete();

    void startedUploading();

    boolean isPaused();

    boolean isPausing();

    boolean isCancelled();

    boolean isCancelling();

    boolean isCompleted();

    boolean isFailed();

    boolean isInProgress();

    boolean isInWaiting();

    boolean isDeleting();

    boolean isDeleted();

    boolean isInQueue();

    boolean isActive();

    boolean shouldStopUploading();

    void acceptStopUploadCommand();

    String getFilePath();

    void setFileSize(long length);

    long getFileSize();

    String getFileName();

    String getFileId();

    String getJobId();

    void setDependentItemId(String oid);

    String getDependentItemId();

    void addExtraJob(IUploadFileJob anotherJob);

    String getLastModificationDate();

    boolean isDependency();

    boolean isDependencyInMultipleItems();

    List<IUploadFileJob> getExtraJobs();

    void setDataSourceId(String dataSourceId);

    String getDataSourceId();

    void setProgress(int progress);

    int getProgress();

    void removeFileIfRequired();

    String getAppId();

    InputStream getInputStream();
}
