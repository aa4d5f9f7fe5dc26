/*
 * Tracks which upload jobs each pending queued action still waits for, and rewrites that action
 * once its files are uploaded. A lazily created singleton holds a map from pending item id to a
 * list of job ids; addDependency, dependencyFinished and removePendingItem each write the whole
 * map to the dependency cache file after changing it, and the constructor reloads that file. When
 * a job finishes, dependencyFinished removes its id and the ids of its extra jobs from the lists,
 * then patches each affected item's request data with the uploaded file's id, date and name. It
 * marks as waiting each patched item whose list has become empty, and restarts the pending-action
 * queue service. Changes made through these methods run while holding the map's own monitor.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.services.uploader.v2;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.outgoingqueue.v2.PendingActionItem;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.outgoingqueue.v2.PendingActionJobQueue;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.uploader.IUploadFileJob;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemLocations;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemOperations;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;
import gr.selvoro.citrongo.enterprise.client.basic.networking.ConnectivityInfo;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import timber.log.Timber;

public class PendingItemDependencyManagerV2
{

  // singleton
  private static PendingItemDependencyManagerV2 _instance;

  // data structure

  private HashMap<String, List<String>> _dependencyList;

  // constructor

  private PendingItemDependencyManagerV2()
  {
    // Keys are pending action item ids and values are the ids of upload jobs that item still waits
    // for; lists stay in the map when emptied, so an empty list means all of that item's uploads
    // are done. The map object is replaced only during construction, so later synchronized blocks
    // always lock the same monitor.
    _dependencyList = new HashMap<>();
    // If no cache file exists the map stays empty; otherwise the map just created is discarded and
    // replaced by the stored one.
    this.loadDependencyList();
  }

  /**
   * The method-level lock makes concurrent first calls build only one instance, and so read the
   * cache file only once.
   */
  public static synchronized PendingItemDependencyManagerV2 getInstance()
  {
    if (_instance == null) {

      _instance = new PendingItemDependencyManagerV2();

    }

    return _instance;

  }

  /**
   * Returns the live internal map, not a copy, so changes made through it skip both the map lock
   * and the save to the cache file.
   */
  public HashMap<String, List<String>> getDependencyList()
  {
    return _dependencyList;
  }

  private void loadDependencyList()
  {

    File cachefile =
        new File(FileSystemLocations.getDependencyCacheFilePathV2());
    if (cachefile.exists()) {
      // The object read from the file is cast unchecked and used as the map without further
      // checks.
      _dependencyList =
          (HashMap<String, List<String>>) FileSystemOperations
              .readObjectFile(cachefile);

      Timber.d(
          "Pending upload v2 (" + Thread.currentThread().getId()
              + "): loadDependencyList() restoring dependency list to["
              + this._dependencyList + "]");
    }

  }

  private void saveDependencyList()
  {

    File cachefile =
        new File(FileSystemLocations.getDependencyCacheFilePathV2());
    // Writes the complete map each time; every caller reaches this while already holding the map
    // lock.
    FileSystemOperations.writeObjectFile(cachefile, this._dependencyList);

    Timber.d(
        "Pending upload v2 (" + Thread.currentThread().getId()
            + "): loadDependencyList() - saveddependency list to["
            + this._dependencyList + "]");
  }

  public void addDependency(String dependentActionId, String dependencyId)
  {
    synchronized (this._dependencyList) {
      // A missing key first gets an empty list. The job id is then appended, so registering the
      // same pair twice stores it twice, and one finished job removes only one copy.
      if (this._dependencyList.containsKey(dependentActionId) == false) {

        this._dependencyList.put(dependentActionId, new ArrayList<String>());

      }

      this._dependencyList.get(dependentActionId).add(dependencyId);
      this.saveDependencyList();
    }

    // This log reads the map after the lock has been released.
    Timber.d(
        "Pending upload v2 (" + Thread.currentThread().getId()
            + "): addDependency() action " + dependentActionId
            + " depends on the following jobs:"
            + this._dependencyList.get(dependentActionId));
  }

  public void dependencyFinished(UploadFileJobV2 job)
  {
    synchronized (this._dependencyList) {
      // Nothing happens unless the job's item or one of its extra jobs' items has an entry. Ids
      // are removed and saved before items are updated because updatePendingItem checks whether an
      // item's remaining list is empty. The whole sequence, including the waits in
      // updatePendingItem, runs under the map lock, so other threads calling addDependency or
      // removePendingItem block until it ends.
      if (this.noOneDependsOnThisJob(job) == false) {
        this.removeThisJobFromDependendItems(job);

        this.saveDependencyList();

        this.updateItemsDependingOnThisJob(job);
      }
    }
  }

  private boolean noOneDependsOnThisJob(UploadFileJobV2 job)
  {
    boolean isDirectDependency = false;
    boolean isIndirectDependency = false;
    // A job counts as depended on when its item id is a key, even if that key's list is already
    // empty.
    if (this._dependencyList.containsKey(job.getDependentItemId()) == true) {
      isDirectDependency = true;
    }

    if (job.isDependencyInMultipleItems() == true) {
      List<IUploadFileJob> extraJobsOnTheSameFile = job.getExtraJobs();
      for (IUploadFileJob extraJobEntry : extraJobsOnTheSameFile) {
        // Each extra job must be an UploadFileJobV2; the cast fails for any other IUploadFileJob.
        UploadFileJobV2 extraJob = (UploadFileJobV2) extraJobEntry;
        // Once one extra job's item is found the flag stays true and the remaining extras skip the
        // lookup.
        if (isIndirectDependency == false
            && this._dependencyList.containsKey(extraJob.getDependentItemId())
            == true) {
          isIndirectDependency = true;
        }
      }

    }

    Timber.d(
        "Pending upload v2 (" + Thread.currentThread().getId()
            + "): dependencyFinished() - job" + " " + job.getJobId()
            + " finished. isDirectDependency=" + isDirectDependency
            + "isIndirectDependency=" + isIndirectDependency);

    return !isDirectDependency && !isIndirectDependency;
  }

  /**
   * Removes the main job's id from its own item's list, and each extra job's own id from that
   * extra's item. The main id is not removed from the extras' lists. Items without a list are
   * skipped, and lists that become empty stay in the map.
   */
  private void removeThisJobFromDependendItems(UploadFileJobV2 job)
  {
    if (this._dependencyList.get(job.getDependentItemId()) != null) {
      this._dependencyList.get(job.getDependentItemId())
          .remove(job.getJobId());
    }

    Timber.d(
        "Pending upload v2 (" + Thread.currentThread().getId()
            + "): dependencyFinished() - job " + job.getJobId()
            + " finished. now action" + job.getDependentItemId()
            + " depends on the following jobs:"
            + this._dependencyList.get(job.getDependentItemId()));

    if (job.isDependencyInMultipleItems() == true) {

      List<IUploadFileJob> extraJobsOnTheSameFile = job.getExtraJobs();

      for (IUploadFileJob extraJobEntry : extraJobsOnTheSameFile) {
        UploadFileJobV2 extraJob = (UploadFileJobV2) extraJobEntry;

        Timber.d("Pending upload v2 (" +
            Thread.currentThread().getId() +
            "): dependencyFinished() - job " +
            job.getJobId() +
            " finished.It is also dependency on pending item:" +
            extraJob.getDependentItemId() +
            "...removing dependecy ...");

        if (this._dependencyList.get(extraJob.getDependentItemId()) != null) {
          this._dependencyList.get(extraJob.getDependentItemId())
              .remove(extraJob.getJobId());
        }

      }
    }

  }

  private void updateItemsDependingOnThisJob(UploadFileJobV2 job)
  {

    Timber.d(
        "Pending upload v2 (" + Thread.currentThread().getId()
            + "): dependencyFinished() - job " + job.getJobId()
            + " finished. handling main dependency:" +
            job.getDependentItemId());

    // The main job's item is patched with the main job's values, then each extra job's item with
    // that extra job's own data source id, file id, date and name. If the queue returns null for
    // an id, updatePendingItem skips it.
    PendingActionItem pendingActionItem =
        PendingActionJobQueue.getInstance()
            .getPendingActionItem(job.getDependentItemId());

    this.updatePendingItem(pendingActionItem, job);

    if (job.isDependencyInMultipleItems() == true) {

      List<IUploadFileJob> extraJobsOnTheSameFile = job.getExtraJobs();

      for (IUploadFileJob extraJobEntry : extraJobsOnTheSameFile) {

        UploadFileJobV2 extraJob = (UploadFileJobV2) extraJobEntry;

        Timber.d(
            "Pending upload v2 (" + Thread.currentThread().getId()
                + "): dependencyFinished() - job " + extraJob.getJobId()
                + " finished. handling indirect dependency:" +
                extraJob.getDependentItemId());

        pendingActionItem =
            PendingActionJobQueue.getInstance()
                .getPendingActionItem(extraJob.getDependentItemId());
        this.updatePendingItem(pendingActionItem, extraJob);

      }

    }
  }

  private void updatePendingItem(PendingActionItem pendingActionItem,
      UploadFileJobV2 job)
  {

    if (pendingActionItem != null) {
      Timber.d(
          "Pending upload v2 (" + Thread.currentThread().getId()
              + "): dependencyFinished() - action data to modify["
              + pendingActionItem.getRequestData() + "]");

      // Markers are keyed by the job's data source id. With id "ds1", file id "f9" and
      // modification time 5000, "ds1.Binary=" becomes "ds1.Binary=f9" and "ds1.DateTime=" becomes
      // "ds1.DateTime={dt}5000". When the id starts with the fixed prefix, the marker is replaced
      // by the bare value instead, giving "f9" and "{dt}5000".
      boolean replaceWholeEntry =
          StringUtils.startsWith(job.getDataSourceId(),
              "LocalFileAPA91bFxLP135gB0c_");
      String pendingRequestData = pendingActionItem.getRequestData();
      String binaryInfo =
          String.format("%s.Binary=", job.getDataSourceId());
      String binaryInfoReplacement;
      if (replaceWholeEntry) {
        binaryInfoReplacement = job.getFileId();
      }
      else {
        binaryInfoReplacement =
            String.format("%s.Binary=%s", job.getDataSourceId(),
                job.getFileId());
      }

      String dateTimeInfo =
          String.format("%s.DateTime=", job.getDataSourceId());
      String dateTimeInfoReplacement;
      if (replaceWholeEntry) {
        dateTimeInfoReplacement =
            String.format("{dt}%s", job.getLastModificationDate());
      }
      else {
        dateTimeInfoReplacement =
            String.format("%s.DateTime={dt}%s", job.getDataSourceId(),
                job.getLastModificationDate());
      }

      String fileNameInfo =
          String.format("%s.FileName=", job.getDataSourceId());
      String fileNameInfoReplacement = null;

      try {
        if (replaceWholeEntry) {
          // Commas in the name become "?" before UTF-8 URL encoding, so "a,b c.pdf" becomes
          // "a%3Fb+c.pdf".
          fileNameInfoReplacement =
              URLEncoder.encode(
                  job.getFileName().replace(",", "?"), "UTF-8");
        }
        else {
          fileNameInfoReplacement =
              String.format("%s.FileName=%s", job.getDataSourceId(),
                  URLEncoder.encode(
                      job.getFileName().replace(",", "?"), "UTF-8"));
        }
      }
      catch (Exception ex) {

      }

      // The markers are replaced in the order binary, date, file name, and the result is stored
      // back on the item.
      pendingRequestData =
          StringUtils.replace(pendingRequestData, binaryInfo,
              binaryInfoReplacement);
      pendingRequestData =
          StringUtils.replace(pendingRequestData, dateTimeInfo,
              dateTimeInfoReplacement);
      pendingRequestData =
          StringUtils.replace(pendingRequestData, fileNameInfo,
              fileNameInfoReplacement);

      Timber.d(
          "Pending upload v2 (" + Thread.currentThread().getId()
              + "): dependencyFinished() - data source id ["
              + job.getDataSourceId() + "]");
      Timber.d(
          "Pending upload v2 (" + Thread.currentThread().getId()
              + "): dependencyFinished() - binaryInfo[" + binaryInfo
              + "]");
      Timber.d("Pending upload v2 (" + Thread.currentThread().getId()
          + "): dependencyFinished() - binaryInfoReplacement["
          + binaryInfoReplacement + "]");
      Timber.d(
          "Pending upload v2 (" + Thread.currentThread().getId()
              + "): dependencyFinished() - dateTimeInfo["
              + dateTimeInfo + "]");
      Timber.d("Pending upload v2 (" + Thread.currentThread().getId()
          + "): dependencyFinished() - dateTimeInfoReplacement["
          + dateTimeInfoReplacement + "]");
      Timber.d(
          "Pending upload v2 (" + Thread.currentThread().getId()
              + "): dependencyFinished() - fileNameInfo["
              + fileNameInfo + "]");
      Timber.d("Pending upload v2 (" + Thread.currentThread().getId()
          + "): dependencyFinished() - fileNameInfoReplacement["
          + fileNameInfoReplacement + "]");
      Timber.d("Pending upload v2 (" + Thread.currentThread().getId()
          + "): dependencyFinished() - action modified data["
          + pendingRequestData + "]");

      pendingActionItem.setRequestData(pendingRequestData);

      // Status becomes STATUS_WAITING only when this job's own dependent item has no jobs left; for an
      // extra job that is the extra job's item.
      if (this._dependencyList.get(job.getDependentItemId()) != null
          && this._dependencyList.get(job.getDependentItemId()).size() == 0) {
        pendingActionItem.setStatus(PendingActionItem.STATUS_WAITING);
      }

      // Persists the queue after the item's data and status change, then saves the dependency map
      // again.
      PendingActionJobQueue.getInstance().update();

      this.saveDependencyList();

      // perform a wait

      try {
        // Blocks the calling thread for six seconds for each patched item while the map lock is
        // held. A job with two extra jobs pauses for eighteen seconds in all before
        // dependencyFinished returns.
        Thread.sleep(6000);
      }
      catch (Exception ex) {
        if (CompilationConfiguration.isDebugBuild()) {
          ex.printStackTrace();
        }
      }

      int connectionType = PendingActionItem.NETWORK_CELL;

      // Only the exact string "wifi" gives NETWORK_WIFI; every other connection type passes
      // NETWORK_CELL.
      if (ConnectivityInfo.getConnectionType().equals("wifi")) {

        connectionType = PendingActionItem.NETWORK_WIFI;

      }

      // The queue service is restarted once per patched item, with the current connectivity flag
      // and the chosen network type.
      PendingActionJobQueue.getInstance().startService(
          ConnectivityInfo.hasNetworkConnectivity(), connectionType);

    }
  }

  public void removePendingItem(String dependentItemId)
  {
    // if the item has registered dependencies, drop it together with them
    synchronized (this._dependencyList) {
      // An item without an entry in the map is left in the pending queue untouched. For an item
      // with an entry, the entry is removed and saved even when the queue no longer holds the
      // item.
      if (this._dependencyList.containsKey(dependentItemId)) {

        // remove the dependent pending item also from the pending queue
        PendingActionItem pendingActionItem =
            PendingActionJobQueue.getInstance()
                .getPendingActionItem(dependentItemId);

        if (pendingActionItem != null) {

          PendingActionJobQueue.getInstance().remove(pendingActionItem);

        }

        this._dependencyList.remove(dependentItemId);
        this.saveDependencyList();
      }

    }
  }

}
