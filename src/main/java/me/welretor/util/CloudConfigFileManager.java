/*
 * Stores a downloaded event configuration as per-event shared preferences and serves its settings
 * back. As an IntentService, it also downloads the event's asset zip, decodes the grid and update
 * icons named in the configuration, and writes them as PNG files into app-private storage. The
 * writer, the getters and deleteConfigPrefs all resolve the same preference file from the current
 * event's id, so settings read after the event changes come from that event's file. onHandleIntent
 * streams the zip to assets.zip, reports progress and outcome to an optional ResultReceiver, then
 * calls unPackAndSaveAssets. imageFileExists and readImageFromAssetsZip later find the written
 * files through the same density-based naming rule used when writing them.
 */
package me.welretor.util;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.DisplayMetrics;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipFile;

import me.welretor.EventConfigManager;
import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.cloudconfig.CloudConfigSetting;
import me.welretor.image.ImageResizerUtil;
import me.welretor.model.Admin;
import me.welretor.model.Grid;
import me.welretor.model.Settings;
import me.welretor.model.UpdateObjects;

import org.apache.commons.lang3.repacked.StringUtils;

public class CloudConfigFileManager extends IntentService {

    private static final String TAG = "CloudSyncService";

    /**
     * Name of the downloaded zip in app-private storage; openFileOutput with mode 0 (MODE_PRIVATE)
     * overwrites it on each download, and unPackAndSaveAssets reopens it by the same name.
     */
    private static final String ZIP_FILE = "assets.zip";
    public static final String ZIPURL = "ZIPURL";

    public static final String CLOUD_CONFIG_RECEIVER = "CloudConfigReceiver";

    /**
     * Codes sent to the receiver: RUNNING once per chunk read, ERROR once if anything throws, and
     * FINISHED at the end of every run, including after an error.
     */
    public static final int STATUS_RUNNING = 1;
    public static final int STATUS_ERROR = 2;
    public static final int STATUS_FINISHED = 3;

    /**
     * The current event id is substituted in, so an event with id "42" uses the preference file
     * "config_prefs_42".
     */
    private static final String CONFIG_PREFERENCES_FILE_NAME = "config_prefs_%s";

    public CloudConfigFileManager() {
        super(TAG);
    }

    /**
     * Always returns true; a failure in either step surfaces as an exception rather than a false
     * result.
     */
    public static boolean saveConfigSettingsAndSetFlags(Admin result, Context context) {
        createConfigPrefs(result, context);
        setFlags(result, context);
        return true;
    }

    /**
     * Keys are lower-cased with Locale.US, the same way getSetting lower-cases its lookup key, so
     * "ShowMap" is stored as "showmap" and found whatever case the caller's key uses. The editor
     * is not cleared first, so keys absent from this config keep their old values, and when two
     * settings share a lower-cased name the later one wins. commit writes synchronously.
     */
    public static void createConfigPrefs(Admin eventConfig, Context _ctx) {
        SharedPreferences prefs = getCurrentConfigPrefs(_ctx);
        SharedPreferences.Editor editor = prefs.edit();

        List<Settings> settings = eventConfig.getConfiguration().getSettings();

        for(Settings setting : settings) {
            editor.putString(setting.getName().toLowerCase(Locale.US), setting.getValue());
        }

        editor.commit();
    }

    /**
     * Removes only the preference file of the currently selected event.
     */
    public static void deleteConfigPrefs(Context context){
        SharedPreferenceUtils.deleteSharedPreference(context, getCurrentConfigPrefFileName(context));
    }

    /**
     * Sets the flag when any grid item's Android URL contains "activityfeed" in any case; it never
     * sets it back to false, so an earlier true value survives a config without such an item.
     */
    public static void setFlags(Admin eventConfig, Context ctx) {
        List<Grid> grid = eventConfig.getConfiguration().getGrid();
        for (Grid gridItem : grid) {
            if (gridItem.getUrl().getAndroid().toLowerCase(Locale.US).contains("activityfeed")) {
                StateManager.setIsNewActivityFeed(ctx, true);
            }
        }
    }

    public static Admin getEventConfig(Context context) {
        return EventConfigManager.getInstance(context).getEventConfig();
    }

    public static String getSetting(Context _ctx, CloudConfigSetting configSetting) {
        SharedPreferences prefs = getCurrentConfigPrefs(_ctx);
        // A key that was never stored comes back as an empty string, not null.
        return prefs.getString(configSetting.getConfigKey().toLowerCase(Locale.US), "");
    }

    /**
     * Helper method that returns the value for a cloud config setting. If the setting value is empty, <code>null</code> or
     * a blank string, the provided default value is returned.
     */
    public static String getSetting(Context _ctx, CloudConfigSetting configSetting, String defaultValue){
        String settingValue = getSetting(_ctx, configSetting);
        if(StringUtils.isBlank(settingValue)){
            settingValue = defaultValue;
        }

        return settingValue;
    }

    /**
     * Only "true" in any case counts as enabled; a missing key reads as "" and gives false.
     */
    public static boolean isSettingEnabled(Context _ctx, CloudConfigSetting configSetting) {
        String setting = getSetting(_ctx, configSetting);
        return "true".equalsIgnoreCase(setting);
    }

    /**
     * Blank or missing values fall back to defaultValue, but any other non-"true" value such as
     * "yes" returns false.
     */
    public static boolean isSettingEnabled(Context _ctx, CloudConfigSetting configSetting, boolean defaultValue) {
        String setting = getSetting(_ctx, configSetting);
        if(!StringUtils.isBlank(setting)){
            return "true".equalsIgnoreCase(setting);
        }else{
            return defaultValue;
        }
    }
    
    /**
     * Returns false when no file name resolves for this density and type, for example ICON on a
     * medium-density screen or a name that already contains a dot.
     */
    public static boolean imageFileExists(String iconName, Context context, ImageType imageType){
    	String imageNameToLoad = getImageNameToLoad(context, imageType, iconName);
    	if (imageNameToLoad == null) {
    		return false;
    	}
    	File path = context.getFileStreamPath(imageNameToLoad);
    	return path.exists();
    }

    /**
     * Returns null when the resolved file does not exist. getImageNameToLoad can return null, and
     * that is treated as a missing file.
     */
    public static Bitmap readImageFromAssetsZip(String iconName, Context context, ImageType imageType) throws IOException, NullPointerException{
    	InputStream is = null;
    	Bitmap bitmap = null;
    	
    	if (imageFileExists(iconName, context, imageType)){

	    		String imageNameToLoad = getImageNameToLoad(context, imageType, iconName);
	    		is = new FileInputStream(context.getFileStreamPath(imageNameToLoad));	
	    		// The stream is closed in finally even if decoding throws; this uses the
	    		// single-argument decode overload, unlike the sized overload used when the file
	    		// was written.
	    		try {
	    			bitmap = ImageResizerUtil.decodeSampledBitmapFromFileWithSelectiveBackoff(is);
	    		} finally {
	    			is.close();
	    		}
    	}	      

        return bitmap;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing extra makes new URL throw, which is caught below and reported as STATUS_ERROR.
        String zipUrl = intent.getStringExtra(ZIPURL);

        // The receiver is optional; every send is guarded by a null check.
        final ResultReceiver receiver = intent.getParcelableExtra(CLOUD_CONFIG_RECEIVER);
        int count;
        HttpURLConnection conexion = null;
        InputStream input = null;
        OutputStream output = null;
        
        try {
            URL url = new URL(zipUrl);
             conexion = (HttpURLConnection) url
                    .openConnection();
            // Only the content length is taken from this connection; the body is read through
            // url.openStream(), which opens a new connection object for the same URL.
            conexion.connect();
            // this will be useful so that you can show a typical 0-100% progress bar
            int lenghtOfFile = conexion.getContentLength();
            // download the file
            input = new BufferedInputStream(url.openStream());
            output = openFileOutput(ZIP_FILE, 0);

            // Reads in 1 KB chunks, sending a fresh progress Bundle for each chunk; total is a
            // long, so total * 100 cannot overflow for large files.
            byte data[] = new byte[1024];
            long total = 0;
            while ((count = input.read(data)) != -1) {
                total += count;
                Bundle resultData = new Bundle();
                // Percentage of bytes so far over the Content-Length. For example, 512 of 2048
                // bytes gives 25. When the server sends no length, getContentLength returns -1 and
                // no progress value is put.
                if (lenghtOfFile > 0) {
                    resultData.putInt("progress" ,(int) (total * 100 / lenghtOfFile));
                }
                if(receiver != null) {
	                receiver.send(STATUS_RUNNING, resultData);
                }
                output.write(data, 0, count);
            }

            // The output is flushed and closed before unpacking so the whole zip is on disk when
            // ZipFile opens it.
            output.flush();
            output.close();
            input.close();

            // Exceptions thrown while unpacking also reach the catch below and are reported as
            // STATUS_ERROR.
            unPackAndSaveAssets();
        } catch (Exception e) {
            DDLog.e("DD", "error", e);
            if (receiver != null) {
                receiver.send(STATUS_ERROR, Bundle.EMPTY);
            }
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException ex) {
                    DDLog.e("DD", "error", ex);
                }
            }
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ex) {
                    DDLog.e("DD", "error", ex);
                }
            }
        	if(conexion!=null){
                conexion.disconnect();	
        	}
        }

        // Sent even after STATUS_ERROR, so a receiver must track the earlier error itself to avoid
        // treating this as success.
        if (receiver != null) {
            receiver.send(STATUS_FINISHED, Bundle.EMPTY);
        }
    }
    
    /**
     * Reads the current event's id on each call; a null id formats as "config_prefs_null".
     */
    private static synchronized String getCurrentConfigPrefFileName(Context context){
    	String eventId = EventConfigManager.getInstance(context).getEventConfig().getId();
    	return String.format(CONFIG_PREFERENCES_FILE_NAME, eventId);
    }
    
    private static SharedPreferences getCurrentConfigPrefs(Context context) {
    	return context.getSharedPreferences(getCurrentConfigPrefFileName(context), Context.MODE_PRIVATE);
    }
    
    private static String getImageNameToLoad(Context context, ImageType imageType,  String imageName){
    	DisplayMetrics dm = context.getResources().getDisplayMetrics();
    	String fileImageName = null;
    	
    	switch (dm.densityDpi) {
		case DisplayMetrics.DENSITY_LOW:
            if (!imageName.contains(".")) {
                fileImageName = imageName + ".png";
            }
			break;
		case DisplayMetrics.DENSITY_MEDIUM:
            if (!imageName.contains(".") && !imageType.equals(ImageType.ICON)) {
                fileImageName = imageName + ".png";
            }
			break;
		case DisplayMetrics.DENSITY_TV:
		case DisplayMetrics.DENSITY_HIGH:
            if (!imageName.contains(".")) {
                if (imageType.equals(ImageType.GRID)) {
                    fileImageName = imageName + ".png";
                } else if (imageType.equals(ImageType.UPDATE)) {
                    fileImageName = imageName + "@40px.png";
                }
            }
			break;
        case DisplayMetrics.DENSITY_XHIGH:
            case DisplayMetrics.DENSITY_XXHIGH:
            if (!imageName.contains(".")) {
                if (imageType.equals(ImageType.GRID)) {
                    fileImageName = imageName + "@2x.png";
                } else if (imageType.equals(ImageType.UPDATE)) {
                    fileImageName = imageName + "@40px.png";
                }
            }
            break;
        default:
            if (!imageName.contains(".")) {
                if (imageType.equals(ImageType.GRID)) {
                    fileImageName = imageName + "@2x.png";
                } else if (imageType.equals(ImageType.UPDATE)) {
                    fileImageName = imageName + "@40px.png";
                }
            }
		}
    	
    	return fileImageName;
    }
    
    /**
     * Both loops decode each icon from the zip to the navigation-drawer size and write it under
     * the same resolved name that imageFileExists later looks up. A failure on one image is logged
     * and the loop moves on. If no event config is loaded, nothing is written.
     */
    private void unPackAndSaveAssets() throws IOException {
    	ZipFile assetsZip = new ZipFile(getFileStreamPath(ZIP_FILE));
    	try {
    	String imageName = null;
    	Bitmap bitmap = null;
    	InputStream inputStream = null;
    	
        Admin admin = EventConfigManager.getInstance(this).getEventConfig();
        if (admin != null) {
            List<Grid> gridList = admin.getConfiguration().getGrid();
            // Width and height come from the same dimension, so images are sampled toward a square
            // target.
            int reqWidth = getResources().getDimensionPixelSize(R.dimen.v3_navigation_drawer_image_size);
            int reqHeight = getResources().getDimensionPixelSize(R.dimen.v3_navigation_drawer_image_size);
            for (Grid grid : gridList) {
                if (grid.getIcon() != null) {
                	    imageName = getImageNameToLoad(this, ImageType.GRID, grid.getIcon());
	                    // Icons whose name resolves to null for this density are skipped without
	                    // touching the zip.
	                    if (!StringUtils.isEmpty(imageName)) {
	                        try {
	                        	// getEntry returns null for a name not in the zip, and the
	                        	// resulting exception is caught below, so a missing icon only
	                        	// skips that image.
	                        	inputStream = assetsZip.getInputStream(assetsZip.getEntry(imageName));
		                		bitmap = ImageResizerUtil.decodeSampledBitmapFromFileWithSelectiveBackoff(inputStream, reqWidth , reqHeight);
		                		writeBitmapToFile(imageName, bitmap);
	                        }catch (Exception e) {
	                            // These exceptions should not affect the rest of the images
	                            // Catch, log and continue.
	                            DDLog.e("Problems downloading/writing image to file " + imageName, e);
	                        }finally{
	                        	if (inputStream != null){
	                        		try{
	                        			inputStream.close();
	                        		}catch(IOException ex){
	                        			DDLog.e("Problems closing input stream for " + imageName, ex);
	                        		}
	                        	}
	                        }
	                    }
                }
            }

            List<UpdateObjects> updateObjects = admin.getConfiguration().getUpdateObjects();
            for (UpdateObjects updateObject : updateObjects){
            	try {
                	// There is no null check here, so a null icon or resolved name throws inside
                	// the try and is caught and logged like any other image failure.
                	imageName = getImageNameToLoad(this,ImageType.UPDATE, updateObject.getIcon());              
            		inputStream = assetsZip.getInputStream(assetsZip.getEntry(imageName));
            		bitmap = ImageResizerUtil.decodeSampledBitmapFromFileWithSelectiveBackoff(inputStream, reqWidth , reqHeight);
            		writeBitmapToFile(imageName, bitmap);
            	}catch (Exception e) {
                    // These exceptions should not affect the rest of the images
                    // Catch, log and continue.
                    DDLog.e("Problems downloading/writing image to file " + imageName, e);
                }finally{
                	if (inputStream != null){
                		try{
                			inputStream.close();
                		}catch (IOException ex) {
                            DDLog.e("Problems closing input stream for " + imageName, ex);
                        }
                	}
                }
            }
        }

        } finally {
            // assetsZip is closed whether the loops finish or an exception is thrown.
            if(assetsZip != null){
            	assetsZip.close();
            }
        }
    }
    
    /**
     * Writes lossless PNG (the quality argument does not affect PNG) and replaces any earlier file
     * with the same name.
     */
    private void writeBitmapToFile(String fileName, Bitmap bitmap) throws IOException{
    	OutputStream os = openFileOutput(fileName, 0);
    	bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
    	os.close();
    }

    /**
     * Selects which naming rule getImageNameToLoad applies.
     */
    public enum ImageType{
        GRID,
        UPDATE,
        ICON
    }
}
