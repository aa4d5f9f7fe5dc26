/*
 * Tracks which pending outgoing requests are waiting on which file uploads, using a map from
 * dependent item id to a list of job ids. The map is written to a cache file after each change and
 * read back when the singleton is first built. Callers register links with addDependency. When an
 * upload finishes, dependencyFinished removes the job from every item it served, both its own item
 * and those of its extra jobs. It then rewrites each item's request data to point at the uploaded
 * file, and hands an item whose list is empty to the dispatcher to resend. The public methods that
 * change the map hold the map's own lock.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.services.uploader;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.interpreter.ActionDependency;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.outgoingqueue.OutgoingRequestItemInfo;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.outgoingqueue.OutgoingRequestsQueue;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.outgoingqueue.OutgoingRequestsQueueDispatcher;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemLocations;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemOperations;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import timber.log.Timber;

public class PendingItemDependencyManager {
    private static PendingItemDependencyManager _instance = null;
    /**
     * The key is a dependent item id and the value is the job ids that item still waits for; an
     * empty list means all its uploads are done. The whole object is replaced when the cache file
     * is read.
     */
    private HashMap<String, List<String>> _dependencyList;

    /**
     * Returns the live map itself, so callers see and can change the same object that the other
     * methods lock on.
     */
    public HashMap<String, List<String>> getDependencyList() {
        return _dependencyList;
    }

    /**
     * Starts from an empty map, so a missing cache file yields no dependencies.
     */
    private PendingItemDependencyManager() {
        _dependencyList = new HashMap<>();
        loadDependencyList();
    }

    private void loadDependencyList() {
        File cachefile = new File(FileSystemLocations.getDependencyCacheFilePath());
        // With no cache file, the empty map from the constructor stays; otherwise the cast assumes
        // the file holds the map that saveDependencyList wrote.
        if (cachefile.exists()) {
            _dependencyList = (HashMap<String, List<String>>) FileSystemOperations.readObjectFile(cachefile);
            Timber.d(" loadDependencyList() restoring dependency list to[" + _dependencyList + "]");
        }
    }

    /**
     * Writes the whole map each time, so every dependency survives a restart.
     */
    private void saveDependencyList() {
        File cachefile = new File(FileSystemLocations.getDependencyCacheFilePath());
        FileSystemOperations.writeObjectFile(cachefile, _dependencyList);
        Timber.d("loadDependencyList() - saveddependency list to[" + _dependencyList + "]");
    }


    /**
     * Creates the instance on first use; synchronized so two threads can't build two managers with
     * separate maps.
     */
    public static synchronized PendingItemDependencyManager getInstance() {
        if (_instance == null) {
            _instance = new PendingItemDependencyManager();
        }
        return _instance;
    }

    /**
     * Appends the job id to the item's list, creating the list on first use. Duplicates are kept,
     * so a job id added twice stays listed after one finish removes a single copy.
     */
    public void addDependency(String dependentActionId, String dependencyId) {
        synchronized (_dependencyList) {
            if (!_dependencyList.containsKey(dependentActionId)) {
                _dependencyList.put(dependentActionId, new ArrayList<String>());
            }
            _dependencyList.get(dependentActionId).add(dependencyId);
            saveDependencyList();
        }
        Timber.d("addDependency() action " + dependentActionId + " depends on the following jobs:" + _dependencyList.get(dependentActionId));
    }

    /**
     * Only UploadFileJob dependencies are handled; any other ActionDependency is ignored. Under
     * the lock the steps run in order: return if no item waits on the job, drop the job id from
     * each waiting item, save, then rewrite and possibly resend each item.
     */
    public void dependencyFinished(ActionDependency dependency) {
        synchronized (_dependencyList) {
            if (dependency instanceof UploadFileJob) {
                UploadFileJob job = (UploadFileJob) dependency;
                // Returning here skips both the save and the outgoing queue lookups.
                if (noOneDependsOnThisJob(job)) {
                    return;
                }
                removeThisJobFromDependendItems(job);
                saveDependencyList();
                updateItemsDependingOnThisJob(job);
            }
        }
    }

    /**
     * True when neither the job's own dependent item nor any extra job's dependent item has a key
     * in the map. An item whose list is already empty still counts as present.
     */
    private boolean noOneDependsOnThisJob(UploadFileJob job) {
        boolean isDirectDependency = false;
        if (_dependencyList.containsKey(job.getDependentItemId())) {
            isDirectDependency = true;
        }
        boolean isIndirectDependency = false;

        if (job.isDependencyInMultipleItems()) {
            List<IUploadFileJob> extraJobsOnTheSameFile = job.getExtraJobs();
            for (IUploadFileJob extraJobItem : extraJobsOnTheSameFile) {
                UploadFileJob extraJob = (UploadFileJob) extraJobItem;
                if (!isIndirectDependency && _dependencyList.containsKey(extraJob.getDependentItemId())) {
                    isIndirectDependency = true;
                }
            }
        }
        Timber.d("dependencyFinished() - job " + job.getJobId() + " finished. isDirectDependency=" + isDirectDependency + "isIndirectDependency=" + isIndirectDependency);
        if (!isDirectDependency && !isIndirectDependency) {
            return true;
        }
        return false;
    }

    /**
     * List.remove(Object) takes out only the first matching job id. Each extra job removes its own
     * job id from its own item's list.
     */
    private void removeThisJobFromDependendItems(UploadFileJob job) {
        if (_dependencyList.get(job.getDependentItemId()) != null) {
            _dependencyList.get(job.getDependentItemId()).remove(job.getJobId());
        }
        Timber.d("dependencyFinished() - job " + job.getJobId() + " finished. now action" + job.getDependentItemId() + " depends on the following jobs:" + _dependencyList.get(job.getDependentItemId()));
        if (job.isDependencyInMultipleItems()) {
            List<IUploadFileJob> extraJobsOnTheSameFile = job.getExtraJobs();
            for (IUploadFileJob extraJobItem : extraJobsOnTheSameFile) {
                UploadFileJob extraJob = (UploadFileJob) extraJobItem;
                Timber.d("dependencyFinished() - job " + job.getJobId() + " finished.It is also dependency on pending item:" + extraJob.getDependentItemId() + "...removing dependecy ...");
                if (_dependencyList.get(extraJob.getDependentItemId()) != null) {
                    _dependencyList.get(extraJob.getDependentItemId()).remove(extraJob.getJobId());
                }
            }
        }
    }

    /**
     * The main job is handled first, then each extra job with its own item, data source id and
     * file info.
     */
    private void updateItemsDependingOnThisJob(UploadFileJob job) {
        Timber.d("dependencyFinished() - job " + job.getJobId() + " finished. handling main dependency:" + job.getDependentItemId());
        // getItem may return null for an item no longer in the queue; updatePendingItem then does
        // nothing for it.
        OutgoingRequestItemInfo pendingItemInfo = OutgoingRequestsQueue.getInstance().getItem(job.getDependentItemId());
        updatePendingItem(pendingItemInfo, job);

        if (job.isDependencyInMultipleItems()) {
            List<IUploadFileJob> extraJobsOnTheSameFile = job.getExtraJobs();
            for (IUploadFileJob extraJobItem : extraJobsOnTheSameFile) {
                UploadFileJob extraJob = (UploadFileJob) extraJobItem;
                Timber.d("dependencyFinished() - job " + extraJob.getJobId() + " finished. handling indirect dependency:" + extraJob.getDependentItemId());
                pendingItemInfo = OutgoingRequestsQueue.getInstance().getItem(extraJob.getDependentItemId());
                updatePendingItem(pendingItemInfo, extraJob);
            }
        }
    }


    /**
     * Replaces three markers in the item's request data, each built from the data source id, then
     * stores the item and resends it if nothing else blocks it. Example: with data source id ds1,
     * file id F, modified time 1700 and name a,b.txt, ds1.Binary= becomes ds1.Binary=F,
     * ds1.DateTime= becomes ds1.DateTime={dt}1700, and ds1.FileName= becomes
     * ds1.FileName=a%3Fb.txt.
     */
    private void updatePendingItem(OutgoingRequestItemInfo pendingItemInfo, UploadFileJob job) {
        if (pendingItemInfo != null) {
            Timber.d("dependencyFinished() - action data to modify[" + pendingItemInfo.getData() + "]");
            // When the data source id starts with this fixed prefix, each marker is replaced by
            // the bare value (file id, {dt} plus the time, or the encoded name) without the id and
            // key part.
            boolean replaceWholeEntry = StringUtils.startsWith(job.getDataSourceId(), "LocalFileAPA91bFxLP135gB0c_");
            String pendingRequestData = pendingItemInfo.getData();
            String binaryInfo = String.format("%s.Binary=", job.getDataSourceId());
            String binaryInfoReplacement = null;
            binaryInfoReplacement = replaceWholeEntry ? job.getFileId() : String.format("%s.Binary=%s", job.getDataSourceId(), job.getFileId());
            String dateTimeInfo = String.format("%s.DateTime=", job.getDataSourceId());
            String dateTimeInfoReplacement = null;
            dateTimeInfoReplacement = replaceWholeEntry ? String.format("{dt}%s", job.getLastModificationDate()) : String.format("%s.DateTime={dt}%s", job.getDataSourceId(), job.getLastModificationDate());
            String fileNameInfo = String.format("%s.FileName=", job.getDataSourceId());
            String fileNameInfoReplacement = null;
            try {
                // Commas in the name become ? before URL encoding; if the encoding throws, the
                // replacement stays null.
                fileNameInfoReplacement = replaceWholeEntry ? URLEncoder.encode(job.getFileName().replace(",", "?"), "UTF-8") : String.format("%s.FileName=%s", job.getDataSourceId(), URLEncoder.encode(job.getFileName().replace(",", "?"), "UTF-8"));
            } catch (Exception ex) {
            }

            pendingRequestData = StringUtils.replace(pendingRequestData, binaryInfo, binaryInfoReplacement);
            pendingRequestData = StringUtils.replace(pendingRequestData, dateTimeInfo, dateTimeInfoReplacement);
            pendingRequestData = StringUtils.replace(pendingRequestData, fileNameInfo, fileNameInfoReplacement);
            Timber.d("dependencyFinished() - data source id [" + job.getDataSourceId() + "]");
            Timber.d("dependencyFinished() - binaryInfo[" + binaryInfo + "]");
            Timber.d("dependencyFinished() - binaryInfoReplacement[" + binaryInfoReplacement + "]");
            Timber.d("dependencyFinished() - dateTimeInfo[" + dateTimeInfo + "]");
            Timber.d("dependencyFinished() - dateTimeInfoReplacement[" + dateTimeInfoReplacement + "]");
            Timber.d("dependencyFinished() - fileNameInfo[" + fileNameInfo + "]");
            Timber.d("dependencyFinished() - fileNameInfoReplacement[" + fileNameInfoReplacement + "]");
            Timber.d("dependencyFinished() - action modified data[" + pendingRequestData + "]");
            pendingItemInfo.setData(pendingRequestData);
            boolean forcePendingItemExecution = false;
            // Remaining jobs are read under the job's own dependent item id. The item is set to
            // ReadyforProcessing only when that list exists and is empty; a missing list leaves
            // its status unchanged.
            List<String> remainingDependencies = _dependencyList.get(job.getDependentItemId());
            if (remainingDependencies != null && remainingDependencies.size() == 0) {
                //no other dependencies..force action execution
                pendingItemInfo.setStatus(gr.selvoro.citrongo.enterprise.client.basic.core.services.outgoingqueue.OutgoingRequestItemInfo.Status.ReadyforProcessing);
                forcePendingItemExecution = true;
            }
            // Status and data are stored in the queue before the map is saved and before any
            // resend.
            OutgoingRequestsQueue.getInstance().updateItem(pendingItemInfo);
            saveDependencyList();
            try {
                // Pauses six seconds for each updated item, forced or not. Because
                // dependencyFinished holds the map lock meanwhile, addDependency and
                // removePendingItem wait as well.
                Thread.sleep(6000);
            } catch (Exception ex) {
            }
            if (forcePendingItemExecution) {
                // Resends only this one item through the dispatcher.
                ArrayList<OutgoingRequestItemInfo> pendingItemsToExecute = new ArrayList<>();
                pendingItemsToExecute.add(pendingItemInfo);
                OutgoingRequestsQueueDispatcher.getInstance().resendItems(pendingItemsToExecute);
            }
        }
    }

    /**
     * Drops an item's dependencies entirely. If the item is tracked, it is marked successful in
     * the outgoing queue (when still present there) and its entry is removed; an untracked id
     * changes nothing.
     */
    public void removePendingItem(String dependentItemId) {
        synchronized (_dependencyList) {
            if (_dependencyList.containsKey(dependentItemId)) {
                OutgoingRequestItemInfo pendingItemInfo = OutgoingRequestsQueue.getInstance().getItem(dependentItemId);
                if (pendingItemInfo != null) {
                    OutgoingRequestsQueue.getInstance().markSuccessful(pendingItemInfo);
                }
                _dependencyList.remove(dependentItemId);
                saveDependencyList();
            }
        }
    }

}
