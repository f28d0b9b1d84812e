/*
 * Builds the app's Room database over tracks, their points and their annotations, and hands out
 * one process-wide instance of it. getInstance creates it lazily with double-checked locking, so
 * every caller shares the same database object. Stored schemas from version 3 upward are upgraded
 * step by step through the listed migrations. A stored version with no migration path is dropped
 * and rebuilt empty instead.
 */
package com.elnedex.ridediary.storage

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(
    entities = [TrackEntity::class, TrackPointEntity::class, AnnotationEntity::class],
    version = 6,
    exportSchema = false
)
@TypeConverters(TrackTypeConverters::class)
abstract class AppDatabase : RoomDatabase() {

    abstract fun trackDao(): TrackDao

    companion object {
        @Volatile
        private var INSTANCE: AppDatabase? = null

        /**
         * Both child tables are rebuilt because SQLite's ALTER TABLE cannot change a primary key.
         * Duplicates collapse to the row with the lowest rowId: rows with pointId p1 at rowIds 4,
         * 9 and 12 keep only rowId 4.
         */
        private val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // track_points: recreate with pointId as primary key, keeping the first row per pointId
                db.execSQL(
                    """CREATE TABLE track_points_new (
  pointId TEXT NOT NULL PRIMARY KEY,
  trackId TEXT NOT NULL,
  timestamp TEXT NOT NULL,
  latitude REAL NOT NULL,
  longitude REAL NOT NULL,
  altitude REAL,
  speed REAL,
  sequence INTEGER NOT NULL,
  startsNewSegment INTEGER NOT NULL DEFAULT 0,
  FOREIGN KEY (trackId) REFERENCES tracks(id) ON DELETE CASCADE
)"""
                )
                // Without the MIN(rowId) filter, a repeated pointId would break the new primary
                // key, failing the INSERT and the whole migration.
                db.execSQL(
                    """INSERT INTO track_points_new (pointId, trackId, timestamp, latitude, longitude, altitude, speed, sequence, startsNewSegment)
SELECT pointId, trackId, timestamp, latitude, longitude, altitude, speed, sequence, startsNewSegment
FROM track_points
WHERE rowId IN (SELECT MIN(rowId) FROM track_points GROUP BY pointId)"""
                )
                // The old table is dropped before the rename because the new table cannot take a
                // name that is still in use.
                db.execSQL("DROP TABLE track_points")
                db.execSQL("ALTER TABLE track_points_new RENAME TO track_points")
                // Dropping the old table also dropped its indexes, so the trackId index is created
                // again on the renamed table.
                db.execSQL("CREATE INDEX IF NOT EXISTS index_track_points_trackId ON track_points(trackId)")

                // track_annotations: recreate with annotationId as primary key, keeping the first row per annotationId
                db.execSQL(
                    """CREATE TABLE track_annotations_new (
  annotationId TEXT NOT NULL PRIMARY KEY,
  trackId TEXT NOT NULL,
  body TEXT NOT NULL,
  latitude REAL NOT NULL,
  longitude REAL NOT NULL,
  createdAt TEXT NOT NULL,
  FOREIGN KEY (trackId) REFERENCES tracks(id) ON DELETE CASCADE
)"""
                )
                // This uses the same first-row-wins rule as for points, so exactly one row per
                // annotationId survives.
                db.execSQL(
                    """INSERT INTO track_annotations_new (annotationId, trackId, body, latitude, longitude, createdAt)
SELECT annotationId, trackId, body, latitude, longitude, createdAt
FROM track_annotations
WHERE rowId IN (SELECT MIN(rowId) FROM track_annotations GROUP BY annotationId)"""
                )
                db.execSQL("DROP TABLE track_annotations")
                db.execSQL("ALTER TABLE track_annotations_new RENAME TO track_annotations")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_track_annotations_trackId ON track_annotations(trackId)")
            }
        }

        /**
         * Both columns are nullable and get no value here, so every existing track reads NULL for
         * them after the upgrade.
         */
        private val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE tracks ADD COLUMN updatedAt INTEGER DEFAULT NULL")
                db.execSQL("ALTER TABLE tracks ADD COLUMN syncedAt INTEGER DEFAULT NULL")
            }
        }

        /**
         * Tracks stored before this step get NULL owner fields, which loadAllOwnTrackSummaries
         * counts as the rider's own tracks.
         */
        private val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE tracks ADD COLUMN downloadedFromOwnerUserId TEXT DEFAULT NULL")
                db.execSQL("ALTER TABLE tracks ADD COLUMN downloadedFromOwnerDisplayName TEXT DEFAULT NULL")
            }
        }

        /**
         * Returns the shared database, building it on the first call. applicationContext is used
         * so the singleton keeps no reference to a short-lived context.
         */
        fun getInstance(context: Context): AppDatabase {
            return INSTANCE ?: synchronized(this) {
                // Checking again inside the lock means two threads that both saw null on the
                // unlocked read still build only one database.
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "ride_diary_tracks.db"
                )
                    .addMigrations(MIGRATION_3_4, MIGRATION_4_5, MIGRATION_5_6)
                    .fallbackToDestructiveMigration()
                    .build()
                    .also { INSTANCE = it }
            }
        }
    }
}
