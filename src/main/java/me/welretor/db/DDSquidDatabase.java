/*
 * Defines the SquiDB database that holds six tables, for products, collateral, session notes,
 * attendee scans, targeted offers and meetings, plus their indexes. Its schema version is the
 * app's versionCode, so each app update runs onUpgrade, which tries to create the six tables and
 * adds a column to older session notes. A failed migration is logged and the whole database is
 * recreated. clearDatabase empties the data on logout and keeps session notes unless a cloud
 * config setting says to delete them.
 */
package me.welretor.db;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;

import com.yahoo.squidb.data.SquidDatabase;
import com.yahoo.squidb.data.adapter.SQLiteDatabaseWrapper;
import com.yahoo.squidb.sql.Index;
import com.yahoo.squidb.sql.Table;

import me.welretor.cloudconfig.CloudConfigSetting;
import me.welretor.db.spec.AttendeeScan;
import me.welretor.db.spec.Collateral;
import me.welretor.db.spec.Meeting;
import me.welretor.db.spec.Product;
import me.welretor.db.spec.SessionNote;
import me.welretor.db.spec.TargetedOffer;
import me.welretor.util.CloudConfigFileManager;
import me.welretor.util.DDLog;
import me.welretor.util.LogUtils;

import org.apache.commons.lang3.repacked.ArrayUtils;

public class DDSquidDatabase extends SquidDatabase {

    public final static String EXHIBITOR_DATABASE = "DDSquidDatabase.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TAG = LogUtils.getTag(DDSquidDatabase.class);

    /**
     * Kept so getVersion and clearDatabase can reach the package manager and the cloud config
     * setting.
     */
    private Context mContext;

    public DDSquidDatabase(@NonNull Context mContext) {
        super(mContext);
        this.mContext = mContext;
    }

    @Override
    public String getName() {
        return EXHIBITOR_DATABASE;
    }

    @Override
    protected int getVersion() {
        // Stays 1 only when the package lookup fails. Otherwise the versionCode becomes the schema
        // version, so versionCode 61800 gives version 61800.
        int dbVersion = DATABASE_VERSION;
        PackageInfo info;

        try {
            info = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            dbVersion = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            DDLog.e(TAG, e.getLocalizedMessage(), e);
        }

        return dbVersion;
    }

    @Override
    protected Table[] getTables() {
        return new Table[]{
                Product.TABLE,
                Collateral.TABLE,
                SessionNote.TABLE,
                AttendeeScan.TABLE,
                TargetedOffer.TABLE,
                Meeting.TABLE
        };
    }

    /**
     * With DELETE_NOTES_ON_LOGOUT enabled the whole database is recreated. Otherwise every table
     * except session notes is dropped and created again, so notes survive a logout.
     */
    public void clearDatabase() {
        if (CloudConfigFileManager.isSettingEnabled(mContext,
                CloudConfigSetting.DELETE_NOTES_ON_LOGOUT)) {
            recreate();
        } else {
            Table[] tables = getTables();
            for (int i = 0; i < tables.length; i++) {
                Table table = tables[i];
                // Compares by reference, which matches because getTables returns the same static
                // TABLE objects each time.
                if (table != SessionNote.TABLE) {
                    tryDropTable(table);
                    tryCreateTable(table);
                }
            }
        }
    }

    @Override
    protected Index[] getIndexes() {
        // Nested ArrayUtils.addAll calls join the six tables' index arrays in the order getTables
        // lists them. A new table's indexes must be added here as well.
        return ArrayUtils.addAll(
                ArrayUtils.addAll(Product.indexes(), Collateral.indexes()),
                ArrayUtils.addAll(ArrayUtils.addAll(SessionNote.indexes(), AttendeeScan.indexes()),
                        ArrayUtils.addAll(TargetedOffer.indexes(), Meeting.indexes())));
    }

    @Override
    protected boolean onUpgrade(SQLiteDatabaseWrapper db, int oldVersion, int newVersion) {
        // An upgrade to 61800 takes this branch, as does the fallback version 1, while a
        // versionCode of 50000 skips it. The branch passes all six tables to tryCreateTable.
        if (newVersion > 60000 || newVersion == 1) {
            tryCreateTable(Product.TABLE);
            tryCreateTable(Collateral.TABLE);
            tryCreateTable(SessionNote.TABLE);
            tryCreateTable(AttendeeScan.TABLE);
            tryCreateTable(TargetedOffer.TABLE);
            tryCreateTable(Meeting.TABLE);
        }

        // Session notes created by versions up to 61700 lack the application id column
        if (oldVersion > 60000 && oldVersion <= 61700) {
            tryAddColumn(SessionNote.APPLICATION_ID);
        }

        // Always returns true, so the upgrade counts as successful whenever no exception escapes
        // the steps above.
        return true;
    }

    @Override
    protected void onMigrationFailed(SquidDatabase.MigrationFailedException failure) {
        // The error is logged and then recreate rebuilds the database, so every row is lost,
        // session notes included.
        DDLog.e(TAG, failure.getMessage(), failure);
        recreate();
    }
}
