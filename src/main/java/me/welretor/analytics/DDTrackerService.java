/*
 * Stores analytics metrics as separate JSON files in an app cache subdirectory and ships them to
 * the server in batches of up to 50 through the injected job manager. TRACK and TRACK_FORCE_SYNC
 * fill in the created time, session, user, application and device, validate the metric, write one
 * file for it and then call processApiSync; FORCE_SYNC only syncs. A sync sorts the files by path
 * and merges up to 50 into one JsonArray. It queues a MetricJob, deletes those files and then
 * calls itself again, so a backlog drains one batch at a time. Injection runs on each intent
 * before the job manager is used.
 */
package me.welretor.analytics;

import android.app.IntentService;
import android.content.Intent;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonWriter;

import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.inject.Inject;

import me.welretor.WelreTorApplication;
import me.welretor.api.ServerApi;
import me.welretor.job.ApiJobManager;
import me.welretor.job.MetricJob;
import me.welretor.util.DDLog;
import me.welretor.util.LogUtils;

import org.apache.commons.lang3.repacked.StringUtils;

public class DDTrackerService extends IntentService {

    public static final String TRACK = "track";
    public static final String FORCE_SYNC = "force_sync";
    public static final String TRACK_FORCE_SYNC = "track_force_sync";
    public static final String METRIC_EXTRA = "metric";
    private static final int MAX_REQUEST_BATCH = 50;
    /**
     * UPPER_CAMEL_CASE writes a field such as sessionId as SessionId in each stored file.
     */
    public static final Gson sMetricGsonParser =
            new GsonBuilder()
                    .setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE)
                    .create();

    @Inject
    ApiJobManager mApiJobManager;

    private static final String TAG = LogUtils.getTag(DDTrackerService.class);
    /**
     * Last file name handed out, kept so that a repeated nanoTime value can be bumped.
     */
    private long mCurrentTimeStamp;

    public DDTrackerService() {
        super("DDTrackerService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Must run before track or sync, since syncMetric uses mApiJobManager.
        WelreTorApplication.getInstance().inject(this);
        if(intent != null && intent.getAction() != null ){
            String action = intent.getAction();

            Metric metric = null;
            if (intent.getExtras() != null && intent.getExtras().get(METRIC_EXTRA) != null) {
                metric = (Metric)intent.getExtras().get(METRIC_EXTRA);
            }
            if(TRACK.equals(action)) {
                track(metric,false);
            } else if(TRACK_FORCE_SYNC.equals(action)){
                track(metric,true);
            }else if(FORCE_SYNC.equals(action)){
                processApiSync(true);
            }
        }
    }

    /**
     * Completes the metric with base data, writes it to its own file in the cache
     * directory and then triggers a sync of the stored metrics.
     *
     * @param metric metric to track
     * @param forceSync sync even if fewer than a full batch of metrics is stored
     * @return true if the metric was written
     */
    private boolean track(Metric metric, boolean forceSync) {
        if (metric != null) {
            metric = addBaseMetricData(metric);
            if(isValidMetric(metric)){
                File metricFile = getFileForMetric();
                JsonWriter jw = null;
                try {
                    jw = new JsonWriter(new FileWriter(metricFile));
                    // Each file holds exactly one JSON object; the writer is closed before syncing
                    // so the new file is complete when the directory is listed.
                    sMetricGsonParser.toJson(metric,new TypeToken<Metric>(){}.getType(),jw);
                    jw.flush();
                    jw.close();
                    processApiSync(forceSync);
                    return true;
                } catch (IOException e) {
                    DDLog.e(TAG,e.getMessage(),e);
                } finally {
                    if (jw != null) {
                        try {
                            jw.close();
                        } catch (IOException e) {
                            DDLog.e(TAG,e.getMessage(),e);
                        }
                    }
                }
            }
        }
        return false;
    }

    private boolean isValidMetric(Metric metric) {
        boolean ret = false;
        // Device, application and user must report valid, the session needs a non-blank id, and
        // the context and type must be set; on any failure the metric is logged and no file is
        // written.
        if(!(metric.getDevice().isValid()&& metric.getApplication().isValid() && metric.getUser().isValid() && StringUtils.isNotBlank(metric.getSession().sessionId) && metric.getMetricContext() != null && StringUtils.isNotBlank(metric.getMetricType()))){
            DDLog.e(TAG,"Invalid metric (Some fields are missing. ):[ \"SchemaVersion\", \"Session\", \"MetricType\", \"Created\",\n     * \"Application\", \"User\", \"Device\", \"Context\" ], " + metric.toString());
        }else
            ret = true;
        return ret;
    }

    private File getFileForMetric() {
        // Names are raw nanoTime values, and getFilesToSync orders them as strings, which matches
        // numeric order only while the values have the same digit count.
        long timeNow = System.nanoTime();
        // Two metrics stamped in the same nanosecond would overwrite each other, so 1000 followed
        // by 1000 becomes 1000 and 1001.
        if(mCurrentTimeStamp == timeNow){
            timeNow += 1;
        }
        mCurrentTimeStamp = timeNow;
        long identifier = mCurrentTimeStamp;
        return new File(getDeviceCacheDirectory(), String.valueOf(identifier));
    }

    private Metric addBaseMetricData(Metric metric) {
        metric.setCreated(System.currentTimeMillis());
        // The session comes from the shared MetricSessionHandler instance, while user, application
        // and device are built fresh for each metric.
        MetricSessionHandler.Session metricSession = MetricSessionHandler.getInstance(getApplicationContext()).getContextSessionForMetric();
        metric.setSession(metricSession);
        MetricUser metricUser = new MetricUser(getApplicationContext());
        metric.setUser(metricUser);
        MetricApplication metricApplication = new MetricApplication(getApplicationContext());
        metric.setApplication(metricApplication);
        MetricDevice metricDevice = new MetricDevice(getApplicationContext());
        metric.setDevice(metricDevice);
        return metric;
    }

    private void processApiSync(boolean forceSync) {
        File dir = getDeviceCacheDirectory();
        File[] files = getFilesInDir(dir);
        int size = files.length;
        // With 49 stored files and no force, nothing is sent; a 50th file or a forced call sends a
        // batch, but only when a server provider exists.
        if ((forceSync || size >= MAX_REQUEST_BATCH) && ServerApi.getProvider() != null)  {
            File[] toProcessFiles = getFilesToSync(dir, files);
            // Files that fail to parse are left out of the array but are still deleted with the
            // rest of the batch.
            JsonArray metrics = getMetricListFromFiles(toProcessFiles);
            syncMetric(metrics,toProcessFiles);
        }
    }

    private void syncMetric(JsonArray metrics, File[] processedFiles) {
        // The list is never null here, so a forced sync with no files still queues a job whose
        // payload is an empty array.
        if(metrics != null){
            MetricJob metricJob = new MetricJob(metrics.toString());
            // Files are deleted right after queueing, so the job's payload string is the only
            // remaining copy of these metrics.
            mApiJobManager.addJobInBackground(metricJob);
            deleteSyncedFiles(processedFiles);
        }
    }

    private void deleteSyncedFiles(File[] processedFiles) {
        for (File f: processedFiles) {
            // Any failed delete throws, which ends handling of this intent and skips the follow-up
            // sync.
            if(!f.delete()){
                throw new RuntimeException("Can't delete files. Analytics will not work");
            }
        }
        // Repeats without force, so 120 files go out as 50 and 50, and 20 wait until more arrive
        // or a sync is forced.
        processApiSync(false);
    }

    private File[] getFilesToSync(File dir, File[] allFiles) {
        List<File> fileList = Arrays.asList(allFiles);
        Collections.sort(fileList, new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {
                // Sorts by full path, ignoring case; all the files share one directory, so this
                // orders them by name.
                return lhs.getAbsolutePath().compareToIgnoreCase(rhs.getAbsolutePath());
            }
        });
        int numfilesToSync = Math.min(MAX_REQUEST_BATCH, fileList.size());
        File[] toBatchFiles = new File[numfilesToSync];
        for (int i = 0; i < numfilesToSync; i++){
            toBatchFiles[i] = fileList.get(i);
        }
        return toBatchFiles;
    }


    private File getDeviceCacheDirectory(){
        // Created on first use; if it cannot be created, the RuntimeException aborts both tracking
        // and syncing.
        File file = new File(getCacheDir(),"Welretor");
        if(!file.exists()){
            boolean dirMade = file.mkdir();
            if(!dirMade){
                throw  new RuntimeException("Could not make keen cache directory at: " + file.getAbsolutePath());
            }
        }
        return file;
    }


    private JsonArray getMetricListFromFiles(File[] files) {
        JsonArray metricList = new JsonArray();
        JsonObject metric = null;
        for (File file : files) {
            metric = getMetricFromFile(file);
            if(metric !=null) {
                metricList.add(metric);
            }
        }
        return metricList;
    }

    /**
     * Any read or parse error, including content that is not a JSON object, yields null.
     */
    private JsonObject getMetricFromFile(File file) {
        JsonObject ret = null;
        FileReader reader = null;
        try{
            reader = new FileReader(file);
            JsonParser parser = new JsonParser();
            ret = parser.parse(reader).getAsJsonObject();
        }catch (Exception e){
            DDLog.e(TAG,e.getMessage(),e);
        }finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    DDLog.e(TAG,e.getMessage(),e);
                }
            }
        }

        return ret;
    }

    private File[] getFilesInDir(File dir) {
        return dir.listFiles(new NonDirFileFilter());
    }

    /**
     * Skips subdirectories so only metric files are counted and sent.
     */
    static class NonDirFileFilter implements FileFilter{
        @Override
        public boolean accept(File pathname) {
            return pathname.isFile();
        }
    }
}
